/*
 * Exercises media caching end to end on Robolectric. A MockWebServer serves bodies from files by
 * path, publish stores a one-playlist manifest in g.manifests, and worker builds a DownloadWorker
 * by hand so doWork can be called directly. Cached files land in g.mediaDir named by their
 * SHA-256, and g.cache.index holds one entry per hash.
 */
package com.belvitra.shashatna.player.cache

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.sync.StoredManifest
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** The download job through DownloadWorker, Graph's MediaCache and Room, against a local server. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val server = MockWebServer()
    /**
     * Maps a request path, with its leading slash, to the body served there; any other path
     * answers 404.
     */
    private val files = HashMap<String, ByteArray>()
    private lateinit var g: Graph

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                files[request.path!!]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // 4 GiB free, so only the cap and the 512 MiB reserve limit the budget.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        g = app.graph
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Lower-case hex SHA-256 of 64 characters; %02x renders each signed byte as two unsigned
     * digits.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves [body] at /[name] and returns the manifest's media object for it. */
    private fun media(name: String, body: ByteArray, sha: String = sha(body)): String {
        files["/$name"] = body
        // Only the object's members, without braces, so that item and the poster field can wrap
        // them.
        return """"url":"${server.url("/$name")}","sha256":"$sha","size":${body.size}"""
    }

    private fun item(id: String, kind: String, media: String) = """{"id":"$id","kind":"$kind","media":{$media}}"""

    private fun publish(version: Long, vararg items: String) {
        val raw = """{"version":$version,"playlists":[{"id":"p","items":[${items.joinToString(",")}]}]}"""
        // Stored directly with the given version, with all items in the one playlist p.
        g.manifests.save(StoredManifest(raw, version, null))
    }

    private fun worker(attempt: Int = 0): DownloadWorker {
        val exec = Executors.newSingleThreadExecutor()
        // Built by hand so doWork runs on the test thread. attempt becomes the run attempt count,
        // and the progress and foreground updaters hand back futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0, exec,
            WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
        )
        return DownloadWorker(RuntimeEnvironment.getApplication(), params)
    }

    @Test fun workerFetchesEveryReferencedFileIntoTheVerifiedCache() = runBlocking(Dispatchers.IO) {
        val image = "image".toByteArray()
        val video = "video".toByteArray()
        val poster = "poster".toByteArray()
        publish(1,
            item("i1", "image", media("a.png", image)),
            item("i2", "video", media("b.mp4", video) + ""","poster":{${media("b.jpg", poster)}}"""))

        assertEquals(Result.success(), worker().doWork())

        // Each file is stored under its hash and reads back byte for byte.
        for (b in listOf(image, video, poster)) {
            assertArrayEquals(b, File(g.mediaDir, sha(b)).readBytes())
            assertTrue(g.cache.isReady(sha(b)))
        }
        assertEquals(setOf(sha(image), sha(video), sha(poster)), g.cache.index.all().filter { it.verified }.map { it.sha256 }.toSet())
        // Nothing is left pending once every file is cached.
        assertEquals(0, g.controller.pendingDownloads)
    }

    @Test fun bytesThatDoNotMatchTheHashAreRefusedAndRetried() = runBlocking(Dispatchers.IO) {
        val good = "good".toByteArray()
        files["/x.png"] = "tampered".toByteArray()
        // The manifest expects the 4-byte "good", while the server sends the 8 bytes of
        // "tampered".
        publish(1, item("i1", "image", """"url":"${server.url("/x.png")}","sha256":"${sha(good)}","size":4"""))

        // A mismatch ends the run with retry and leaves no index entry, final file or .part
        // behind.
        assertEquals(Result.retry(), worker().doWork())
        assertFalse(g.cache.isReady(sha(good)))
        assertTrue(g.cache.index.all().isEmpty())
        assertFalse(File(g.mediaDir, sha(good)).exists())
        assertFalse(File(g.mediaDir, "${sha(good)}.part").exists())

        files["/x.png"] = good
        // Once the correct bytes are served, the next attempt succeeds.
        assertEquals(Result.success(), worker(attempt = 1).doWork())
        assertTrue(g.cache.isReady(sha(good)))
    }

    @Test fun aCutTransferResumesFromItsPartWith206Or416() {
        val body = "0123456789abcdefghij".toByteArray()
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "m")
        val downloader = MediaDownloader(OkHttpClient(), dir)
        val f = com.belvitra.shashatna.player.api.model.MediaFile(server.url("/f").toString(), sha(body), body.size.toLong())
        val ranges = ArrayList<String?>()
        var full = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                ranges += request.getHeader("Range")
                // Reads the start offset of "bytes=N-"; the !! relies on every request here
                // carrying a Range header.
                val from = request.getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toInt()
                return if (full) MockResponse().setResponseCode(416)
                else MockResponse().setResponseCode(206).setBody(Buffer().write(body.copyOfRange(from, body.size)))
            }
        }

        dir.mkdirs()
        // 8 of the 20 bytes are already in .part, so the download asks for bytes=8- and gets the
        // other 12 in a 206.
        downloader.partFile(f.sha256).writeBytes(body.copyOfRange(0, 8))
        val resumed = downloader.download(f)
        // The two calls' Ok results differ only in their last value: true here, false below.
        assertEquals(DownloadResult.Ok(downloader.finalFile(f.sha256), 20, true), resumed)
        assertArrayEquals(body, downloader.finalFile(f.sha256).readBytes())

        // The whole file already sits in .part: the server answers 416 and .part is verified as is.
        downloader.finalFile(f.sha256).renameTo(downloader.partFile(f.sha256))
        full = true
        assertEquals(DownloadResult.Ok(downloader.finalFile(f.sha256), 20, false), downloader.download(f))
        // Exactly two requests were made, each starting where .part ended.
        assertEquals(listOf("bytes=8-", "bytes=20-"), ranges)
        assertFalse(downloader.partFile(f.sha256).exists())
    }

    @Test fun evictionTakesUnverifiedThenLeastRecentlyUsedAndNeverAPin() = runBlocking(Dispatchers.IO) {
        val cache = g.cache
        g.mediaDir.mkdirs()
        fun put(name: String, usedAt: Long, verified: Boolean = true) {
            File(g.mediaDir, name).writeBytes(ByteArray(10))
            cache.index.upsert(CacheEntry(name, 10, usedAt, verified))
        }
        put("old-pinned", 10)
        put("a", 100)
        put("b", 50)
        // broken is the most recent entry but is unverified.
        put("broken", 300, verified = false)
        // After this, b's use is newer than a's 100.
        cache.markUsed("b")

        // 40 bytes cached and 5 coming against a limit of 25: 20 must go.
        assertEquals(2, cache.evict(setOf("old-pinned"), limitBytes = 25, neededBytes = 5))
        assertEquals(setOf("old-pinned", "b"), cache.index.all().map { it.sha256 }.toSet())
        // Evicted files are deleted from disk as well as from the index.
        assertEquals(setOf("b", "old-pinned"), g.mediaDir.list()!!.toSet())
    }

    @Test fun planSplitsReferencedAndCachedHashes() {
        // h('x') is a 64-character fake hash made of one repeated character.
        val h = { c: Char -> c.toString().repeat(64) }
        fun manifest(vararg shas: String) = deviceJson.decodeFromString(Manifest.serializer(),
            """{"version":1,"playlists":[{"id":"p","items":[${shas.withIndex().joinToString(",") { (i, s) -> item("i$i", "image", """"url":"u$i","sha256":"$s"""") }}]}]}""")
        val previous = manifest(h('a'), h('b'))
        // B is b in upper case, not-a-hash is malformed, and c appears twice.
        val next = manifest(h('B'), h('c'), h('d'), "not-a-hash", h('c'))
        val cached = listOf(CacheEntry(h('b'), 1, 0, true), CacheEntry(h('d'), 1, 0, false), CacheEntry(h('e'), 1, 0, true))

        val plan = DownloadPlanner.plan(previous, next, cached)
        // c is listed once; d's entry is unverified, so d is fetched again.
        assertEquals(listOf(h('c'), h('d')), plan.toDownload.map { it.sha256 })
        assertEquals(setOf(h('b')), plan.alreadyCached)
        // e is cached but referenced by neither manifest.
        assertEquals(setOf(h('e')), plan.unreferenced)
        // b was in the previous manifest in lower case, so it is neither added nor removed.
        assertEquals(setOf(h('c'), h('d')), plan.added)
        assertEquals(setOf(h('a')), plan.removed)
        assertEquals(setOf(h('b'), h('c'), h('d')), plan.required)
        // planDownloads, given only next's files, equals the same plan with every required hash
        // added and none removed.
        assertEquals(plan.copy(added = plan.required, removed = emptySet()),
            DownloadWorker.planDownloads(DownloadWorker.referencedFiles(next), cached))
    }
}
