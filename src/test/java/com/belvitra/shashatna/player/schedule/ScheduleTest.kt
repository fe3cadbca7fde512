/*
 * Checks the content resolution rules on a manifest parsed from JSON. ScheduleResolver.resolve
 * picks, on the screen's own clock, an emergency, then the best active schedule, then the default,
 * then idle. pick orders schedules that are active at the same time, zoneMap assigns playlists to
 * a layout's zones, and isScheduleActive decides windows on local times. PlaylistEngine.playable
 * filters a playlist down to the items it can show at a given time, and nextIndex steps through a
 * list with wraparound.
 */
package com.belvitra.shashatna.player.schedule

import com.belvitra.shashatna.player.api.model.Emergency
import com.belvitra.shashatna.player.api.model.Layout
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.Playlist
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.api.model.Schedule
import com.belvitra.shashatna.player.api.model.Zone
import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.playlist.PlaylistEngine
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest {
    /**
     * Two layouts. split has a main zone with its own playlist and a side zone 30 wide at x 70;
     * full has one zone. One priority 10 schedule covers Friday around noon and maps full to
     * pl-jumuah, while the default maps only side.
     */
    private val manifest = deviceJson.decodeFromString(Manifest.serializer(), """{"version":1,
        "screen":{"timezone":"Asia/Riyadh"},
        "layouts":[{"id":"split","zones":[{"id":"main","w":70,"playlist_id":"pl-main"},{"id":"side","x":70,"w":30}]},
                   {"id":"full","zones":[{"id":"full"}]}],
        "schedules":[{"id":"jumuah","priority":10,"start_time":"11:30","end_time":"13:00","days_mask":32,
                      "layout_id":"full","zone_playlists":{"full":"pl-jumuah"}}],
        "default":{"layout_id":"split","zone_playlists":{"side":"pl-side"}}}""")

    // 2026-12-18 is a Friday; the manifest's zone is UTC+3.
    private fun riyadh(day: Int, h: Int, m: Int = 0) = LocalDateTime.of(2026, 12, day, h, m).atZone(ZoneId.of("Asia/Riyadh")).toInstant()

    @Test fun resolvesEmergencyThenScheduleThenDefaultThenIdleOnTheScreensClock() {
        val friday = ScheduleResolver.resolve(manifest, riyadh(18, 12))
        // The schedule's layout and playlist, along with its id; the last field is false here.
        assertEquals(Resolution.Content(manifest.layouts[1], mapOf("full" to "pl-jumuah"), "jumuah", false), friday)
        // 13:00 ends the half-open window; Thursday's mask misses. The default keeps a zone's own playlist.
        val default = Resolution.Content(manifest.layouts[0], mapOf("main" to "pl-main", "side" to "pl-side"), null, false)
        assertEquals(default, ScheduleResolver.resolve(manifest, riyadh(18, 13)))
        assertEquals(default, ScheduleResolver.resolve(manifest, riyadh(17, 12)))
        // 09:00 UTC is 12:00 in Riyadh, whatever the device's own zone.
        assertEquals(friday, ScheduleResolver.resolve(manifest, LocalDateTime.of(2026, 12, 18, 9, 0).atZone(ZoneId.of("UTC")).toInstant()))

        val emergency = Emergency(text = "Evacuate")
        // An emergency takes precedence over the active schedule.
        assertEquals(Resolution.EmergencyMessage(emergency), ScheduleResolver.resolve(manifest.copy(emergency = emergency), riyadh(18, 12)))
        // An emergency with nothing to show is no emergency.
        assertEquals(friday, ScheduleResolver.resolve(manifest.copy(emergency = emergency.copy(text = " ")), riyadh(18, 12)))
        // At 13:00 no schedule runs, so without a default the result is Idle.
        assertEquals(Resolution.Idle, ScheduleResolver.resolve(manifest.copy(default = null), riyadh(18, 13)))
    }

    /**
     * A local time with no zone, since isScheduleActive compares local times.
     */
    private fun at(day: Int, h: Int) = LocalDateTime.of(2026, 12, day, h, 0)

    @Test fun overnightAndFullDayWindowsBelongToTheDayTheyStart() {
        val overnight = Schedule("n", startTime = "22:00", endTime = "02:00", daysMask = 32)
        // Mask 32 is Friday, so Friday 23:00 is inside.
        assertTrue(isScheduleActive(overnight, at(18, 23)))
        // Saturday 01:00 still belongs to Friday's window.
        assertTrue(isScheduleActive(overnight, at(19, 1)))
        // 02:00 is the exclusive end.
        assertFalse(isScheduleActive(overnight, at(19, 2)))
        // Friday 01:00 would belong to Thursday's window, which the mask excludes.
        assertFalse(isScheduleActive(overnight, at(18, 1)))
        // Saturday's own night is not in the mask.
        assertFalse(isScheduleActive(overnight, at(19, 23)))
        // The date window is the starting day's too, both bounds inclusive.
        assertTrue(isScheduleActive(overnight.copy(endDate = "2026-12-18"), at(19, 1)))
        // A start date of Saturday excludes this time, because the window began on Friday.
        assertFalse(isScheduleActive(overnight.copy(startDate = "2026-12-19"), at(19, 1)))

        // Equal start and end times make a 24-hour window starting Friday 08:00.
        val day = Schedule("d", startTime = "08:00", endTime = "08:00", daysMask = 32)
        assertTrue(isScheduleActive(day, at(19, 7)))
        // Friday 07:00 would belong to Thursday's window.
        assertFalse(isScheduleActive(day, at(18, 7)))
        // No times at all cover the whole day.
        assertTrue(isScheduleActive(Schedule("all", daysMask = 32), at(18, 0)))
    }

    @Test fun tiesGoToPriorityThenLaterStartThenLowerId() {
        val now = at(18, 12)
        val low = Schedule("a", priority = 1, startTime = "11:00", endTime = "13:00")
        val early = Schedule("b", priority = 5, startTime = "09:00", endTime = "13:00")
        val late = Schedule("d", priority = 5, startTime = "10:00", endTime = "13:00")
        // low loses on priority 1; of the two at priority 5, d starts later, at 10:00.
        assertEquals("d", ScheduleResolver.pick(listOf(low, early, late), now)?.id)
        // With equal priority and start, c wins as the lower id.
        assertEquals("c", ScheduleResolver.pick(listOf(late, late.copy(id = "c"), low), now)?.id)
        // No start time sorts as 00:00.
        assertEquals("b", ScheduleResolver.pick(listOf(early, Schedule("0", priority = 5)), now)?.id)
    }

    @Test fun aLoneZoneTakesALoneMappingWhateverItsKey() {
        val one = Layout("one", zones = listOf(Zone("z")))
        // One zone and one mapping: the key other is ignored.
        assertEquals(mapOf("z" to "p"), ScheduleResolver.zoneMap(one, mapOf("other" to "p")))
        // Two mappings give the lone zone nothing.
        assertEquals(mapOf("z" to null), ScheduleResolver.zoneMap(one, mapOf("x" to "p", "y" to "q")))
        val two = Layout("two", zones = listOf(Zone("z", playlistId = "own"), Zone("y")))
        // A null mapping keeps z's own playlist, y has no key and gets null, and other is ignored.
        assertEquals(mapOf("z" to "own", "y" to null), ScheduleResolver.zoneMap(two, mapOf("z" to null, "other" to "p")))
        // A default without a layout plays its playlist full screen.
        val r = ScheduleResolver.resolve(manifest.copy(default = manifest.default!!.copy(layoutId = null)), riyadh(18, 13))
        // FULL_SCREEN's single zone, main, takes the default's lone pl-side under the lone-mapping
        // rule.
        assertEquals(Resolution.Content(LayoutCatalog.FULL_SCREEN, mapOf("main" to "pl-side"), null, false), r)
    }

    private fun item(id: String, kind: String, vararg extra: Pair<String, String>) = deviceJson.decodeFromString(PlaylistItem.serializer(),
        """{"id":"$id","kind":"$kind"${extra.joinToString("") { (k, v) -> ""","$k":$v""" }}}""")

    @Test fun playableKeepsValidReadyKnownItemsInOrderAndNextWraps() {
        val items = listOf(
            item("img", "image", "media" to """{"url":"u","sha256":"READY"}"""),
            item("missing", "image", "media" to """{"url":"u","sha256":"gone"}"""),
            item("nofile", "image"),
            item("odd", "hologram"),
            item("clock", "clock"),
            item("past", "clock", "valid_to" to "\"2026-12-17\""),
            item("saturday", "clock", "days_mask" to "64"),
            item("vid", "video", "media" to """{"url":"u","sha256":"ready","width":3840,"height":2160}"""),
        )
        // Only lower-case ready passes, yet img survives with READY, so its hash reaches this
        // check in a matching form.
        val ready = { sha: String -> sha == "ready" }
        val ids = { withVideo: Boolean, cap: Int -> PlaylistEngine.playable(Playlist("p", items = items), at(18, 12), ready, withVideo, cap).map { it.id } }
        // Dropped: missing (not ready), nofile (no media), odd (unknown kind), past (valid_to is
        // the day before), saturday (mask 64 on a Friday). vid is 2160 high, within the cap of
        // 2160.
        assertEquals(listOf("img", "clock", "vid"), ids(true, 2160))
        // A cap of 1080 drops the 2160-high video.
        assertEquals(listOf("img", "clock"), ids(true, 1080))
        // Without video support, vid is dropped whatever its size.
        assertEquals(listOf("img", "clock"), ids(false, 2160))

        val list = items.take(3)
        // After img comes 1 and after missing comes 2; after the last item it wraps to 0, and an
        // id not in the list restarts at 0.
        assertEquals(listOf(1, 2, 0, 0), listOf("img", "missing", "nofile", "unknown").map { PlaylistEngine.nextIndex(list, it) })
        // An empty list gives -1.
        assertEquals(-1, PlaylistEngine.nextIndex(emptyList(), "img"))
    }
}
