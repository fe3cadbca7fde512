/*
 * Builds a two-zone manifest over three one-byte media files and composes PlaybackScreen from it
 * in a plain activity. It then polls the Graph's controller for the item each zone shows. The main
 * zone goes from a 1 s image to a 1 s video and wraps back, while the side zone keeps its 30 s
 * image. The video's media item is read from the PlayerView found in the view tree. Both main-zone
 * items must then reach the proof queue in play order.
 */
package com.belvitra.shashatna.player.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.ui.PlayerView
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.graph
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PlaybackScreen in an activity: two zones, each playing its own playlist in turn. Effects wait
 *  in real time, so the main looper is run alongside the clock. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    init { unstickComposeDispatchers() }

    /**
     * Sleeps in real time and advances the main looper by the same 20 ms each round. It fails with
     * the named condition once timeoutMs has passed.
     */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * A depth-first walk of the view tree that returns the first PlayerView, or null.
     */
    private fun find(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun zonesPlayTheirItemsAndTheVideoReachesTheSharedPlayerAndEndsOnItsBound() {
        val g = RuntimeEnvironment.getApplication().graph
        // Each name is one letter repeated 64 times, the length of a hex SHA-256. It serves both
        // as the file name in mediaDir and as the manifest's sha256.
        val (a, b, v) = listOf("a", "b", "c").map { it.repeat(64) }
        g.mediaDir.mkdirs()
        listOf(a, b, v).forEach { File(g.mediaDir, it).writeBytes(byteArrayOf(0)) }
        g.cache.ready = setOf(a, b, v)
        fun media(sha: String) = """{"url":"u","sha256":"$sha"}"""
        // The split layout gives main 70 and side 30 from x 70. The default schedule maps pm to
        // main and ps to side.
        val manifest = deviceJson.decodeFromString(Manifest.serializer(), """{"version":1,
            "layouts":[{"id":"split","zones":[{"id":"main","w":70},{"id":"side","x":70,"w":30}]}],
            "playlists":[{"id":"pm","items":[{"id":"img","kind":"image","duration_s":1,"media":${media(a)}},
                                             {"id":"vid","kind":"video","duration_s":1,"transition":"none","media":${media(v)}}]},
                         {"id":"ps","items":[{"id":"side","kind":"image","duration_s":30,"media":${media(b)}}]}],
            "default":{"layout_id":"split","zone_playlists":{"main":"pm","side":"ps"}}}""")

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PlaybackScreen(g, manifest) }
        val current = { zone: String -> g.controller.current[zone]?.itemId }
        waitFor("first items") { current("main") == "img" && current("side") == "side" }
        assertEquals("pm", g.controller.current["main"]?.playlistId)

        waitFor("the video") { current("main") == "vid" }
        waitFor("the player's item") { find(activity.window.decorView)?.player?.currentMediaItem != null }
        val item = find(activity.window.decorView)!!.player!!.currentMediaItem!!
        // The player's URI is the cache file for the video's hash.
        assertEquals(Uri.fromFile(g.cache.fileFor(v)), item.localConfiguration!!.uri)

        // The video can't decode here: its 1 s bound moves the zone on, wrapping to the first item.
        waitFor("the wrap") { current("main") == "img" }
        assertEquals("side", current("side"))
        // peek reads without removing, on IO. The expected list is exactly img then vid, so
        // nothing from the side zone is in it.
        waitFor("proof") { runBlocking(Dispatchers.IO) { g.proofs.peek(10) }.map { it.second.itemId } == listOf("img", "vid") }
    }
}
