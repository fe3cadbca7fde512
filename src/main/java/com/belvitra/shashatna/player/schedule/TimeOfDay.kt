/*
 * Turns wall-time text into seconds since midnight, or null when it is unreadable or out of range.
 */
package com.belvitra.shashatna.player.schedule

/** Wall-time parsing as seconds of day. Accepts "HH:MM" and "HH:MM:SS[.fff]"
 *  (fraction dropped), up to 24:00:00. */
object TimeOfDay {
    fun parse(value: String?): Int? {
        val text = value?.trim() ?: return null
        if (text.isEmpty()) return null
        val parts = text.split(":")
        if (parts.size < 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        // A missing or non-numeric seconds part counts as 0.
        val second = parts.getOrNull(2)?.substringBefore('.')?.toIntOrNull() ?: 0
        if (hour !in 0..24 || minute !in 0..59 || second !in 0..59) return null
        val totalSeconds = hour * 3600 + minute * 60 + second
        // Hour 24 passes the range check, but only 24:00 survives: 24:00:01 gives 86,401 and is
        // rejected.
        return if (totalSeconds <= 86_400) totalSeconds else null
    }
}
