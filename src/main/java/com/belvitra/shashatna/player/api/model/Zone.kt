/*
 * Describes a rectangle that defaults to position 0,0 and size 100 by 100, optionally linked to a
 * playlist; only id must be present when decoding.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Zone(
    val id: String,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 100.0,
    val h: Double = 100.0,
    @SerialName("playlist_id") val playlistId: String? = null
)
