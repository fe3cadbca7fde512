package com.belvitra.shashatna.player.playlist

import com.belvitra.shashatna.player.api.model.Playlist
import com.belvitra.shashatna.player.api.model.Zone

/**
 * Picks the one zone that hosts the video surface: the "main" zone when its playlist carries
 * video, otherwise the largest zone by area whose playlist carries video, or null when none does.
 */
object VideoZonePolicy {
    /**
     * The zone id to host the single surface, or null when no zone plays video. Among several
     * video zones of equal area the first wins.
     */
    fun pick(zones: List<Zone>, zonePlaylists: Map<String, String?>, playlists: List<Playlist>): String? {
        fun hasVideo(zoneId: String): Boolean {
            // A zone with no mapped playlist, or one mapped to an unknown id, counts as having no
            // video.
            val pl = playlists.firstOrNull { it.id == zonePlaylists[zoneId] } ?: return false
            return pl.items.any { Items.kind(it) == ItemKind.VIDEO }
        }

        // "main" wins over any larger video zone.
        val main = zones.firstOrNull { it.id == "main" && hasVideo(it.id) }
        if (main != null) return main.id
        // maxByOrNull keeps the first of equal areas.
        return zones.filter { hasVideo(it.id) }.maxByOrNull { it.w * it.h }?.id
    }
}
