package com.belvitra.shashatna.player.schedule

import java.time.LocalDate
import java.time.ZoneId

/** Date/time helpers for schedules and schedule windows. */
object Dates {
    /** "YYYY-MM-DD" → LocalDate; null/blank/invalid → null (a missing window bound
     *  simply doesn't constrain).
     *
     *  `take(10)` accepts any timestamp suffix ("2026-07-01T…"), so only the
     *  date part counts. */
    fun parse(date: String?): LocalDate? = date?.takeIf { it.isNotBlank() }?.let {
        // Only the first ten characters are parsed, so "2026-07-01T08:00" reads as the plain date.
        runCatching { LocalDate.parse(it.take(10)) }.getOrNull()
    }

    fun inRange(day: LocalDate, startDate: String?, endDate: String?): Boolean {
        val start = parse(startDate)
        val end = parse(endDate)
        // Both bounds are inclusive, so the start and end days themselves pass. A missing or
        // unparseable bound leaves that side open.
        if (start != null && day.isBefore(start)) return false
        if (end != null && day.isAfter(end)) return false
        return true
    }

    /** Resolve a zone id, falling back to Asia/Riyadh when it is missing or invalid. */
    fun zone(id: String?): ZoneId = runCatching { ZoneId.of(id ?: "Asia/Riyadh") }
        .getOrElse { ZoneId.of("Asia/Riyadh") }
}
