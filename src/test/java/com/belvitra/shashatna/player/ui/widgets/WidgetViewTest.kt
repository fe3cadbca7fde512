/*
 * Renders widget playlist items through WidgetView on a tall screen and checks their texts against
 * values the test computes itself. render stacks each item in a 600 × 250 dp box. It then idles
 * the main looper and collects unmerged semantics texts every 50 ms until its predicate holds or
 * 10 s pass, and returns the last texts either way. The weather widget's request goes to a
 * MockWebServer stored as the server URL. Prayer times are checked against compute, given the
 * coordinates each widget is expected to pick.
 */
package com.belvitra.shashatna.player.ui.widgets

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.api.model.ScreenConfig
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.ui.unstickComposeDispatchers
import com.belvitra.shashatna.player.widgets.Prayer
import com.belvitra.shashatna.player.widgets.compute
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Five boxes of 250 dp need 1 250 dp, which the 1 600 dp height qualifier holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class WidgetViewTest {
    init { unstickComposeDispatchers() }

    private val server = MockWebServer()
    /**
     * Matches the manifest's screen timezone, so the test's clock and prayer computations line up
     * with the widgets.
     */
    private val zone = ZoneId.of("Asia/Riyadh")
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    @After fun tearDown() = server.shutdown()

    /**
     * The widget JSON is parsed here, so a malformed literal fails at this call.
     */
    private fun item(kind: String, widget: String) =
        PlaylistItem(id = kind, kind = kind, widget = Json.decodeFromString(JsonObject.serializer(), widget))

    /** Renders the items through WidgetView and returns the texts on screen once [until] holds. */
    private fun render(vararg items: PlaylistItem, until: (List<String>) -> Boolean = { true }): List<String> {
        val g = RuntimeEnvironment.getApplication().graph
        val manifest = Manifest(version = 1, screen = ScreenConfig(timezone = "Asia/Riyadh"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column { for (i in items) Box(Modifier.size(600.dp, 250.dp)) { WidgetView(g, i, manifest) } }
        }
        // Content's first child is the ComposeView, and its first child is the root that
        // implements ViewRootForTest.
        val root = (activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        var texts = emptyList<String>()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // Without merging, a title and its subtitle stay two separate strings.
            texts = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            // If until never holds, the last texts are returned and the caller's asserts print
            // them.
            if (until(texts)) break
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        return texts
    }

    @Test fun widgetsShowValuesFromTheirInput() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/device/v1/weather?city=Riyadh")
                    MockResponse().setBody("""{"city":"Riyadh","temperature_c":31.4,"weather_code":0}""")
                else MockResponse().setResponseCode(404)
        }
        server.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putString("server_url", server.url("/").toString()).commit()
        val now = ZonedDateTime.now(zone)
        val texts = render(
            item("clock", """{"type":"clock","format":"24h"}"""),
            item("weather", """{"type":"weather","city":"Riyadh"}"""),
            item("prayer", """{"type":"prayer","city":"Jeddah"}"""),
            item("qr", """{"type":"qr","url":"https://example.com/menu","caption":"Menu"}"""),
            item("text", """{"type":"text","title":"أهلاً","subtitle":"Welcome"}"""),
        ) { t -> "Riyadh · 31.4°C" in t }
        // The minute may roll over between now and the render, so the next minute is accepted too.
        assertTrue(texts.toString(), now.format(hhmm) in texts || now.plusMinutes(1).format(hhmm) in texts)
        assertTrue(texts.toString(), "Riyadh · 31.4°C" in texts)
        // Jeddah's coordinates. The Ramadan flag is true when today's Hijri month is 9.
        val today = compute(now.toLocalDate(), 21.4858, 39.1925, zone, Hijri.of(now.toLocalDate())?.second == 9).times
        // The next prayer is the first entry marked isPrayer whose time is after now, or FAJR when
        // none is left today.
        val next = today.entries.firstOrNull { it.key.isPrayer && it.value.isAfter(now) }?.key ?: Prayer.FAJR
        assertTrue(texts.toString(), next.arabic in texts && today.getValue(Prayer.DHUHR).format(hhmm) in texts)
        assertTrue(texts.toString(), texts.containsAll(listOf("Menu", "أهلاً", "Welcome")))
    }

    /** lat+lon, then lat+lng, then the city (trimmed, any case), then Riyadh. */
    @Test fun coordinatesOutrankTheCity() {
        val day = LocalDate.now(zone)
        // Only Dhuhr is compared, as HH:mm, with the Ramadan flag off.
        fun dhuhr(lat: Double, lon: Double) = compute(day, lat, lon, zone, false).times.getValue(Prayer.DHUHR).format(hhmm)
        val texts = render(
            item("prayer", """{"type":"prayer","city":"riyadh","lat":17.5656,"lon":50.0,"lng":30.0}"""),
            item("prayer", """{"type":"prayer","city":"riyadh","lat":17.5656,"lng":40.0}"""),
            item("prayer", """{"type":"prayer","city":" Tabuk ","lon":44.0}"""),
            item("prayer", """{"type":"prayer","city":"atlantis"}"""),
        )
        // Item one has lat and lon, and lon 50.0 beats lng 30.0. Item two uses lng 40.0. Item
        // three has only lon, so the trimmed city Tabuk's coordinates apply. The unknown city
        // falls back to Riyadh's.
        for (expected in listOf(dhuhr(17.5656, 50.0), dhuhr(17.5656, 40.0), dhuhr(28.3835, 36.5662), dhuhr(24.7136, 46.6753)))
            assertTrue("$expected in $texts", expected in texts)
    }

    @Test fun hijriIsUmmAlQura() {
        // The Triple is year, month, day.
        assertEquals(Triple(1447, 3, 1), Hijri.of(LocalDate.of(2025, 8, 24)))
        assertEquals(Triple(1446, 9, 1), Hijri.of(LocalDate.of(2025, 3, 1)))
        // months is zero-based, so month 9 is at index 8.
        assertEquals("رمضان", Hijri.months[9 - 1])
    }
}
