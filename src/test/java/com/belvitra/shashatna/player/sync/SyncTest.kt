/*
 * Runs the sync layer end to end against a MockWebServer. setUp stores the server's URL as
 * server_url and then takes the app's Graph, so the session, token store, manifest store and proof
 * queue are the real Room-backed ones. Every request is recorded in seen and answered by route,
 * which each test replaces before acting. Assertions then read both the recorded traffic and the
 * stored state. Tests that need the long-running loop build a SyncEngine with short timings, run
 * it on a background coroutine and watch its state flow.
 */
package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.ApiException
import com.belvitra.shashatna.player.api.DeviceRevokedException
import com.belvitra.shashatna.player.api.EventStream
import com.belvitra.shashatna.player.api.model.CommandDto
import com.belvitra.shashatna.player.api.model.HeartbeatRequest
import com.belvitra.shashatna.player.api.model.ProofItem
import com.belvitra.shashatna.player.graph
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync jobs through Graph's own DeviceSession, DeviceApi and Room against a local server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = MockWebServer()
    /**
     * Requests are appended from the server's thread while the test thread reads them, hence a
     * copy-on-write list.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Answers 404 until a test installs its own routing.
     */
    private var route: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
    private lateinit var g: Graph

    /**
     * A minimal manifest: version 3 and a UTC screen timezone, both checked back by the manifest
     * test.
     */
    private val manifestJson = """{"version":3,"screen":{"timezone":"UTC"}}"""

    @Before fun setUp() {
        // route is read at each request, so a test can reassign it without restarting the server.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse { seen += request; return route(request) }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // The URL is committed before graph is first read in this test.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", server.url("/").toString()).commit()
        g = app.graph
    }

    @After fun tearDown() = server.shutdown()

    /** Room refuses the main thread, which a Robolectric test runs on. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    /**
     * Strips the device API prefix, so /api/device/v1/pair/p1 becomes pair/p1. A path without the
     * prefix comes back whole.
     */
    private fun path(r: RecordedRequest) = r.path!!.substringAfter("/api/device/v1/")

    /**
     * Heartbeat and proof intervals of a minute are far longer than any test here. Pair polling,
     * retries and stream backoff run every 20 ms, so the flows finish quickly.
     */
    private fun engine(events: EventStream? = null) = SyncEngine(
        session = g.session, events = events, deviceInfo = { g.engine.deviceInfo() },
        heartbeatBody = { HeartbeatRequest("1", it, null, 0, 0, 0) }, claimUrlFor = { "claim/$it" },
        onManifest = { _, _ -> }, manifests = g.manifests,
        timing = SyncEngine.Timing(pairPollMs = 20, heartbeatMs = 60_000, proofMs = 60_000, retryMs = 20, sseBackoffMinMs = 20),
    )

    @Test fun pairingPollsUntilClaimedThenKeepsTheToken() = runBlocking {
        // The third poll of pair/p1 answers claimed with token t1; every other poll answers
        // pending.
        var polls = 0
        route = {
            when {
                path(it) == "pair/start" -> json("""{"pair_code":"K7P2QD","pair_id":"p1","expires_in":60}""")
                path(it) == "pair/p1" -> json(if (++polls != 3) """{"status":"pending"}""" else """{"status":"claimed","screen_id":"s1","device_token":"t1"}""")
                else -> MockResponse().setResponseCode(204)
            }
        }
        val engine = engine()
        val job = async(Dispatchers.Default) { engine.run() }
        // A Pairing state with a code exists only after pair/start was answered. claimUrlFor turns
        // K7P2QD into claim/K7P2QD.
        val pairing = withTimeout(10_000) { engine.state.first { it is AppState.Pairing && it.code != null } } as AppState.Pairing
        assertEquals("claim/K7P2QD", pairing.claimUrl)
        // A repair asked for while the code shows (a settings save) doesn't forget the claim that follows.
        engine.requestRepair()
        withTimeout(10_000) { engine.state.first { it is AppState.Paired } }
        // A heartbeat means the paired loop is running. Another 200 ms then shows that the repair
        // asked for during pairing did not drop the claim.
        withTimeout(10_000) { while (seen.none { path(it) == "heartbeat" }) delay(20) }
        delay(200)
        assertTrue(engine.state.value is AppState.Paired)
        assertEquals("t1", g.tokens.token)
        assertEquals("s1", g.tokens.screenId)
        // The pair/start body must carry device_info, built from the engine's deviceInfo lambda.
        assertTrue(seen.any { path(it) == "pair/start" && it.body.readUtf8().contains("device_info") })
        // Asked for while paired, it forgets the pairing and a new code shows.
        engine.requestRepair()
        // A second pair/start is the repair taking effect, and it clears the stored token.
        withTimeout(10_000) { while (seen.count { path(it) == "pair/start" } < 2) delay(20) }
        withTimeout(10_000) { engine.state.first { it is AppState.Pairing && it.code != null } }
        job.cancel()
        assertNull(g.tokens.token)
    }

    @Test fun manifestIsStoredAndRefetchedWithItsEtag() {
        g.tokens.save("s1", "t1")
        // The server answers 304 only to the ETag its first response gave, so a second unforced
        // refresh yields null.
        route = {
            if (it.getHeader("If-None-Match") == "\"3\"") MockResponse().setResponseCode(304)
            else json(manifestJson).setHeader("ETag", "\"3\"")
        }
        // Runs on IO because the refresh goes through Room.
        val fresh = io { g.session.refreshManifest(false) }!!
        assertEquals(3L, fresh.version)
        assertEquals("UTC", fresh.manifest.screen.timezone)
        assertNull(io { g.session.refreshManifest(false) })
        assertEquals("Bearer t1", seen.last().getHeader("Authorization"))
        // A forced fetch asks without the ETag; the stored row is what a restart reads.
        assertEquals(3L, io { g.session.refreshManifest(true) }!!.version)
        assertNull(seen.last().getHeader("If-None-Match"))
        assertEquals(3L, io { g.manifests.load() }!!.version)
    }

    @Test fun heartbeatRunsItsCommandsOnceAndAcksThem() = runBlocking {
        g.tokens.save("s1", "t1")
        // The reply repeats id c1 with two volumes, the first given as the string "42.9", and adds
        // an unknown type under c2.
        route = {
            if (path(it) == "heartbeat") json("""{"manifest_version":7,"commands":[
                {"id":"c1","type":"set_volume","args":{"volume":"42.9"}},{"id":"c1","type":"set_volume","args":{"volume":5}},
                {"id":"c2","type":"warp_drive"}]}""")
            else MockResponse().setResponseCode(204)
        }
        // Three entries count as 2 because c1 repeats. A volume of 42 shows that the first c1 won,
        // its "42.9" brought down to 42, and the later 5 was skipped.
        assertEquals(2, g.session.heartbeat(HeartbeatRequest("1", null, null, 0, 0, 0)))
        assertEquals(7L, g.session.serverManifestVersion)
        assertEquals(42, g.controller.volume.value)
        // associate keeps one body per path, so the key set shows which ids were acked, not how
        // often.
        val acks = seen.filter { path(it).startsWith("commands/") }.associate { path(it) to it.body.readUtf8() }
        assertEquals(setOf("commands/c1/ack", "commands/c2/ack"), acks.keys)
        assertTrue(acks.getValue("commands/c2/ack").contains("\"unsupported\""))
        // A redelivered id is skipped.
        assertFalse(g.session.handle(CommandDto("c2", "warp_drive")))
    }

    @Test fun proofsAreSentInBatchesAndLeaveTheQueue() {
        g.tokens.save("s1", "t1")
        route = { MockResponse().setResponseCode(204) }
        // Three items with a batch size of two go out as two POSTs, two items and then one. All
        // three count toward the returned 3.
        io { repeat(3) { g.proofs.add(ProofItem("i$it", null, "2026-01-01T00:00:00Z", 1000)) } }
        assertEquals(3, io { g.session.flushProof(batchSize = 2) })
        val batches = seen.filter { path(it) == "proof" }.map { it.body.readUtf8() }
        assertEquals(2, batches.size)
        assertTrue(batches[0].contains("\"item_id\":\"i0\"") && batches[0].contains("\"i1\""))
        // The queue is empty afterwards, so nothing is sent and 0 comes back.
        assertEquals(0, io { g.session.flushProof() })
    }

    @Test fun pushedCommandsRunAndAStreamRevocationReturnsToPairing() = runBlocking {
        g.tokens.save("s1", "t1")
        var streams = 0
        // The first events connection delivers connected and two set_volume commands, then ends.
        // Every later connection gets 401. The 150 volume is expected to land as 100.
        route = {
            when (path(it)) {
                "events" -> if (++streams == 1) MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody("event: connected\ndata: {}\n\nevent: command\ndata: {\"id\":\"p0\",\"type\":\"set_volume\",\"args\":{\"volume\":20}}\n\n" +
                        "event: command\ndata: {\"id\":\"p1\",\"type\":\"set_volume\",\"args\":{\"volume\":150}}\n\n")
                    else MockResponse().setResponseCode(401)
                "manifest" -> json(manifestJson)
                "pair/start" -> json("""{"pair_code":"NEW123","pair_id":"p2"}""")
                else -> MockResponse().setResponseCode(204)
            }
        }
        val engine = engine(EventStream(g.http, g.api))
        val job = async(Dispatchers.Default) { engine.run() }
        // Starting from a saved token, reaching Pairing means the second stream's 401 revoked the
        // device.
        withTimeout(10_000) { engine.state.first { it is AppState.Pairing } }
        job.cancel()
        // Both commands ran, though the stream closed while the first was still being handled.
        assertTrue(seen.any { path(it) == "commands/p0/ack" } && seen.any { path(it) == "commands/p1/ack" })
        assertEquals(100, g.controller.volume.value)
        assertNull(g.tokens.token)
        // Revocation also removes the manifest row fetched while the device was paired.
        assertNull(io { g.manifests.load() })
    }

    @Test fun a401IsARevocationAndAccountRefusalsAreClassified() {
        g.tokens.save("s1", "t1")
        route = { MockResponse().setResponseCode(401).setBody("""{"error":{"code":"REVOKED"}}""") }
        val revoked = runCatching { io { g.session.refreshManifest(false) } }.exceptionOrNull()
        assertTrue(revoked is DeviceRevokedException)
        // Only 403 with ACCOUNT_SUSPENDED counts as an account refusal. The same code at 429 or
        // 500 does not, nor does pair_expired at 400, nor a 403 with no code.
        assertTrue(PairingErrors.isAccountRefusal(ApiException(403, "ACCOUNT_SUSPENDED", "")))
        assertFalse(PairingErrors.isAccountRefusal(ApiException(429, "ACCOUNT_SUSPENDED", "")))
        assertFalse(PairingErrors.isAccountRefusal(ApiException(400, "pair_expired", "")))
        assertFalse(PairingErrors.isAccountRefusal(ApiException(500, "ACCOUNT_SUSPENDED", "")))
        assertFalse(PairingErrors.isAccountRefusal(ApiException(403, null, "")))
    }
}
