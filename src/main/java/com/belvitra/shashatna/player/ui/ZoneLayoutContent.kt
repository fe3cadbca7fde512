/*
 * Places each zone of the resolved layout as a clipped box, positioned and sized as percentages of
 * the parent's constraints, with a ZonePlayer inside. Each zone's playlist comes from the
 * resolution's zone-to-playlist map, looked up in the manifest. Content reads maxWidth and
 * maxHeight, so it must run inside a BoxWithConstraints.
 */
package com.belvitra.shashatna.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.schedule.Resolution
import java.time.ZoneId

// Places every zone of the resolved layout as a clipped box whose offset and size are
// percentages of the available width and height; only the video zone gets the shared video.
internal class ZoneLayoutContent(
    private val resolution: Resolution.Content,
    private val manifest: Manifest,
    private val graph: Graph,
    private val timeZone: ZoneId,
    private val videoZone: String?,
    private val video: LayoutVideo,
    private val maxVideoHeight: Int,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val layout = resolution.layout
        // Zone values are percentages, so 25.0 becomes 0.25; with maxWidth 800.dp, an x of 25.0
        // offsets the box by 200.dp.
        val frac = { v: Double -> (v / 100.0).toFloat() }

        layout.zones.forEach { zone ->
            val playlistId = resolution.zonePlaylists[zone.id]
            // A zone with no entry in the map, or whose id is not in the manifest, gets a null
            // playlist.
            val playlist = manifest.playlists.firstOrNull { it.id == playlistId }
            // Keying by zone id keeps each zone's composition state tied to its id when the zone
            // list changes.
            key(zone.id) {
                Box(
                    modifier = Modifier
                        .absoluteOffset(x = maxWidth * frac(zone.x), y = maxHeight * frac(zone.y))
                        .size(width = maxWidth * frac(zone.w), height = maxHeight * frac(zone.h))
                        .clipToBounds(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the zone whose id equals videoZone gets the shared video; if videoZone
                    // is null, no zone does.
                    ZonePlayer(
                        g = graph,
                        zoneId = zone.id,
                        playlist = playlist,
                        zone = timeZone,
                        manifest = manifest,
                        video = if (zone.id == videoZone) video else null,
                        videoMaxHeight = maxVideoHeight,
                    )
                }
            }
        }
    }
}
