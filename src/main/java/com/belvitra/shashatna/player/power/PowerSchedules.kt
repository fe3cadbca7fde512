/*
 * isOn reduces an instant to a local date and second of day in the given zone, then tests each
 * window's seconds, as parse produces them, and its days mask through dayOk.
 */
package com.belvitra.shashatna.player.power

import com.belvitra.shashatna.player.schedule.DaysMask
import com.belvitra.shashatna.player.schedule.TimeOfDay
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Reads the weekly power windows: wall-clock times in the screen's zone. */
object PowerSchedules {
    /** "HH:MM[:SS]" as seconds of day, up to 24:00 (86400); null when malformed. */
    fun parse(value: String?): Int? = TimeOfDay.parse(value)

    fun dayOk(window: PowerWindow, date: LocalDate): Boolean = DaysMask.matches(window.daysMask, date.dayOfWeek)

    /** A wall-clock time in [zone]; a time in a DST gap moves forward by the gap. */
    fun instantOf(local: LocalDateTime, zone: ZoneId): Instant = local.atZone(zone).toInstant()

    /**
     * True when a window covers [now]; no windows means always on. Windows are half-open [on, off);
     * an off at or before the on runs past midnight, and its early hours belong to the day it began.
     */
    fun isOn(windows: List<PowerWindow>?, now: Instant, zone: ZoneId): Boolean {
        if (windows.isNullOrEmpty()) return true
        val local = LocalDateTime.ofInstant(now, zone)
        val sec = local.toLocalTime().toSecondOfDay()
        val today = local.toLocalDate()
        // Example: on 79200 (22:00), off 21600 (06:00). At 02:00 on a Tuesday, sec 7200 is below
        // off, so Monday's mask decides. Equal on and off times cover a full day starting at on.
        return windows.any { w ->
            if (w.onSec < w.offSec) sec >= w.onSec && sec < w.offSec && dayOk(w, today)
            else (sec >= w.onSec && dayOk(w, today)) || (sec < w.offSec && dayOk(w, today.minusDays(1)))
        }
    }
}
