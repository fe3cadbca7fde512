package com.belvitra.shashatna.player.schedule

import com.belvitra.shashatna.player.api.model.DefaultContent
import com.belvitra.shashatna.player.api.model.Layout
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.Schedule
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime

/** Deterministic schedule resolution: filter active schedules by
 *  wall-time + window + days_mask, tiebreak priority DESC → start_time DESC
 *  → id ASC, and the fallback (@default) applies only when no timed
 *  schedule is active. */
object ScheduleResolver {

    fun resolve(m: Manifest, now: Instant): Resolution {
        // A usable emergency message overrides every schedule and the default content.
        m.emergency?.let { emergency ->
            // The flag only counts once it carries something to show.
            if (emergency.text.isNotBlank()
                || !emergency.title.isNullOrBlank()
            ) {
                return Resolution.EmergencyMessage(emergency)
            }
        }

        // Windows are judged on the screen's own wall clock, not the device's.
        val zone = Dates.zone(m.screen.timezone)
        val local = LocalDateTime.ofInstant(now, zone)

        val winner = pick(m.schedules, local)

        if (winner != null) {
            val layout = LayoutCatalog.find(m, winner.layoutId)
            return Resolution.Content(
                layout = layout,
                zonePlaylists = zoneMap(layout, winner.zonePlaylists),
                scheduleId = winner.id,
                isEmergencyWindow = winner.isEmergency,
            )
        }

        val fallback = m.default ?: DefaultContent()
        val layout = LayoutCatalog.find(m, fallback.layoutId)
        val assignments = zoneMap(layout, fallback.zonePlaylists)
        // The default is used only if it assigns at least one playlist. Otherwise the screen goes
        // idle.
        if (assignments.values.any { it != null }) {
            return Resolution.Content(
                layout = layout,
                zonePlaylists = assignments,
                scheduleId = null,
                isEmergencyWindow = false,
            )
        }

        return Resolution.Idle
    }

    fun pick(schedules: List<Schedule>, local: LocalDateTime): Schedule? {
        val timed = schedules.filter { isScheduleActive(it, local) }
        // At equal priority, a schedule without start_time sorts as 00:00, behind any later start.
        // The id tiebreak keeps the pick stable.
        return timed.sortedWith(
            compareByDescending<Schedule> { it.priority }
                .thenByDescending { TimeOfDay.parse(it.startTime) ?: 0 }
                .thenBy { it.id },
        ).firstOrNull()
    }

    /** playlist_id is optional; missing or null entries leave the zone idle. */
    fun zoneMap(layout: Layout, mapping: Map<String, String?>): Map<String, String?> {
        val assignments = LinkedHashMap<String, String?>()
        for (zone in layout.zones) {
            // A mapped playlist overrides the zone's own playlist. A key mapped to null falls back
            // to the zone's playlist.
            assignments[zone.id] = mapping[zone.id] ?: zone.playlistId
        }
        // Single-zone layout: a lone mapping entry fills the zone even when
        // its key doesn't match the zone id.
        if (layout.zones.size == 1 && assignments.values.single() == null && mapping.size == 1) {
            val onlySpec = mapping.values.single()
            if (onlySpec != null) assignments[layout.zones.single().id] = onlySpec
        }
        return assignments
    }
}

fun isScheduleActive(s: Schedule, now: LocalDateTime): Boolean {
    fun dayOk(date: LocalDate): Boolean =
        DaysMask.matches(s.daysMask, date.dayOfWeek) && Dates.inRange(date, s.startDate, s.endDate)

    val start = TimeOfDay.parse(s.startTime)
    val end = TimeOfDay.parse(s.endTime)
    val nowSecond = now.toLocalTime().toSecondOfDay()
    val today = now.toLocalDate()
    // With no times set, the whole day is decided by the days mask and date window alone.
    if (start == null && end == null) return dayOk(today)

    // A missing start means midnight. A missing end means end of day (86400).
    val from = start ?: 0
    val to = end ?: 86_400
    // Windows are half-open, [from, to). For 22:00–02:00 (79200–7200), 01:00 (3600) is checked
    // against the previous day's mask and date window.
    return when {
        from < to -> nowSecond >= from && nowSecond < to && dayOk(today)
        // Equal bounds: a full 24-hour window starting at `from`.
        from == to -> dayOk(if (nowSecond >= from) today else today.minusDays(1))
        // Overnight window: the part after midnight belongs to the previous day.
        else -> (nowSecond >= from && dayOk(today)) ||
            (nowSecond < to && dayOk(today.minusDays(1)))
    }
}
