/*
 * Drives device commands end to end through the app graph. Each test builds a CommandDto and
 * passes it to the session's handle on an IO coroutine, keeping the Robolectric main looper
 * turning until it returns. Whatever the player sends lands on a MockWebServer that answers every
 * request with an empty JSON object. Acks are checked as path plus body text, while the
 * controller's flows, the shadow wake lock and the shadow activity stack show the side effects.
 * The server URL preference is rewritten before every command so each request reaches this test's
 * server.
 */
package com.belvitra.shashatna.player.command

import android.os.Looper
import com.belvitra.shashatna.player.api.model.CommandDto
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.power.PowerState
import com.belvitra.shashatna.player.service.RestartActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Commands as the heartbeat delivers them: DeviceSession.handle, CommandExecutor, ScreenController, acks to a local server. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val server = MockWebServer()
    /**
     * Thread-safe list, because the server records requests on its own thread while the test reads
     * them.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the graph is taken from the application only when a test first uses it.
     */
    private val g by lazy { app.graph }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse { seen += request; return MockResponse().setBody("{}") }
        }
        server.start()
    }

    @After fun tearDown() = server.shutdown()

    /** Runs one command off the main thread while the main looper turns; returns the request it sent. */
    private fun run(id: String, type: String, vararg args: Pair<String, String>): RecordedRequest {
        // commit rather than apply, so the URL is stored before the command reads it.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", server.url("/").toString()).commit()
        // Routes power changes to powerEffects; the held wake lock checked after screen_on relies
        // on this link.
        g.controller.onPowerChanged = g.powerEffects::onChanged
        // No arguments send null rather than an empty object, which is why set_volume with no
        // arguments must fail.
        val dto = CommandDto(id, type, if (args.isEmpty()) null else buildJsonObject { args.forEach { put(it.first, JsonPrimitive(it.second)) } })
        val job = CoroutineScope(Dispatchers.IO).async { g.session.handle(dto) }
        // The main looper is paused under Robolectric, so anything handle posts to it runs only
        // when idled here; the loop polls every 5 ms until the job completes.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(runBlocking { job.await() })
        return seen.last()
    }

    /**
     * For example, an ok ack for id 1 reads as commands/1/ack followed by its JSON body.
     */
    private fun ack(r: RecordedRequest) = r.path!!.substringAfter("/api/device/v1/") + " " + r.body.readUtf8()

    @Test fun screenCommands() {
        assertTrue(ack(run("1", "screen_off")).startsWith("commands/1/ack {\"status\":\"ok\""))
        assertEquals(PowerState.OFF_COMMAND, g.controller.powerState.value)
        assertTrue(g.controller.screenOff.value)
        // A second delivery of id 1 returns false, so a repeated command is not run again.
        assertFalse(runBlocking { g.session.handle(CommandDto("1", "screen_off")) })
        run("2", "screen_on")
        assertEquals(PowerState.ON, g.controller.powerState.value)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(ack(run("3", "reboot")).contains("\"status\":\"unsupported\""))
        assertTrue(ack(run("4", "dance")).contains("\"status\":\"unsupported\""))
        run("5", "restart_app")
        assertEquals(RestartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun volumeParsedAndClamped() {
        // 57.9 truncates to 57, 150 with spaces is trimmed and capped at 100, and -5 is raised to
        // 0. Each case uses its own id, so none is taken as a repeat.
        for ((arg, want) in listOf("57.9" to 57, " 150 " to 100, "-5" to 0)) {
            assertTrue(ack(run("v$arg", "set_volume", "volume" to arg)).contains("\"status\":\"ok\""))
            assertEquals(want, g.controller.volume.value)
        }
        // The value is also read from a level key.
        run("lv", "set_volume", "level" to "30")
        assertEquals(30, g.controller.volume.value)
        assertTrue(ack(run("bad", "set_volume", "volume" to "loud")).contains("\"status\":\"failed\""))
        assertTrue(ack(run("none", "set_volume")).contains("\"status\":\"failed\""))
        // The two failed commands leave the earlier volume of 30 in place.
        assertEquals(30, g.controller.volume.value)
    }

    @Test fun screenshotIsAckedByItsUpload() {
        g.controller.screenshotter = { byteArrayOf(1, 2, 3) }
        val upload = run("s 1", "screenshot")
        // The id with a space is form-encoded as s+1 in the query.
        assertEquals("/api/device/v1/screenshot?command_id=s+1", upload.path)
        assertEquals("image/png", upload.getHeader("Content-Type"))
        // Only one request was made: the upload stands as the ack, with no separate ack call.
        assertEquals(1, seen.size)
    }
}
