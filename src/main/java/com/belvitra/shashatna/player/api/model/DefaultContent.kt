/*
 * Serializable model pairing an optional layout id with zone keys mapped to nullable playlist
 * strings.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits a key, the default is used: null for layoutId, an empty map for
 * zonePlaylists.
 */
@Serializable
data class DefaultContent(
    @SerialName("layout_id") val layoutId: String? = null,
    @SerialName("zone_playlists") val zonePlaylists: Map<String, String?> = emptyMap(),
)
