/*
 * Checks widget rules that need no screen. compute's Riyadh prayer times must match a published
 * table within two minutes, and Isha must move later in Ramadan. Text direction comes from the
 * first strong character, and parseColor must accept or refuse given colour strings.
 */
package com.belvitra.shashatna.player.widgets

import androidx.compose.ui.graphics.Color
import com.belvitra.shashatna.player.ui.widgets.parseColor
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetRulesTest {
    private val riyadh = ZoneId.of("Asia/Riyadh")

    /** Published Umm al-Qura times for Riyadh (ummulqura.org.sa, Rabi' al-Awwal 1447). */
    @Test fun prayerTimesMatchPublishedUmmAlQura() {
        val published = mapOf(
            LocalDate.of(2025, 8, 24) to "04:11 05:31 11:56 15:25 18:20 19:50",
            LocalDate.of(2025, 9, 1) to "04:15 05:34 11:54 15:22 18:12 19:42",
            LocalDate.of(2025, 9, 22) to "04:25 05:41 11:46 15:13 17:50 19:20",
        )
        for ((date, line) in published) {
            val (lat, lon) = SaudiCities.coords.getValue("riyadh")
            val day = compute(date, lat, lon, riyadh, false)
            // times must hold every Prayer in enum order, which lets zip pair each one with the
            // six published columns.
            assertEquals(Prayer.entries, day.times.keys.toList())
            for ((p, hhmm) in Prayer.entries.zip(line.split(" "))) {
                val at = day.times.getValue(p)
                // Each time must fall on the requested date in the zone.
                assertEquals(date, at.toLocalDate())
                // abs makes the tolerance two-sided: 11:57 against 11:56 passes, 11:59 would not.
                val off = Duration.between(LocalTime.parse(hhmm), at.toLocalTime()).abs()
                assertTrue("$date $p ${at.toLocalTime()} vs $hhmm", off <= Duration.ofMinutes(2))
            }
        }
    }

    @Test fun ishaIsTwoHoursAfterMaghribInRamadan() {
        val date = LocalDate.of(2025, 3, 10)
        // Isha comes 90 whole minutes after Maghrib normally and 120 with the Ramadan flag.
        for ((ramadan, minutes) in listOf(false to 90L, true to 120L)) {
            val t = compute(date, 21.4858, 39.1925, riyadh, ramadan).times
            assertEquals(minutes, Duration.between(t.getValue(Prayer.MAGHRIB), t.getValue(Prayer.ISHA)).toMinutes())
        }
    }

    @Test fun textDirectionFromTheFirstStrongCharacter() {
        // The Arabic letter makes the first string RTL. The Latin h makes the second LTR even
        // though digits come first. A string with no strong character yields RTL.
        assertEquals(TextDir.RTL, TextDirection.detect("مرحبا hello"))
        assertEquals(TextDir.LTR, TextDirection.detect("2025 - hello مرحبا"))
        assertEquals(TextDir.RTL, TextDirection.detect("123 !"))
        // An explicit LTR wins over Arabic text, while auto detects from the text.
        assertEquals(TextDir.LTR, TextDirection.resolve("LTR", "مرحبا"))
        assertEquals(TextDir.RTL, TextDirection.resolve("auto", "مرحبا"))
    }

    @Test fun cssColours() {
        val def = Color.Magenta
        // Six digits get full alpha. Eight are read as RRGGBBAA, so 11223380 becomes 0x80112233.
        // Three digits double each one, so F80 becomes FF8800. The # and surrounding spaces are
        // optional.
        assertEquals(Color(0xFF1A2B3C), parseColor("#1A2B3C", def))
        assertEquals(Color(0x80112233), parseColor(" 11223380 ", def))
        assertEquals(Color(0xFFFF8800), parseColor("#F80", def))
        // Null, empty, a colour name, five digits and a non-hex digit all give the default.
        for (bad in listOf(null, "", "red", "#12345", "#GG0000")) assertEquals(def, parseColor(bad, def))
    }
}
