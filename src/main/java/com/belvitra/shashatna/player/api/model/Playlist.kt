/*
 * Deserializable playlist where only id is required; a missing name or items list falls back to
 * its default.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,
    val name: String? = null,
    val items: List<PlaylistItem> = emptyList(),
)
