/*
 * Describes the currently playing item as a serializable record whose snake_case JSON keys map to
 * camelCase properties.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON lacking any key still decodes; startedAt stays an unparsed
 * string.
 */
@Serializable
data class CurrentItem(
    @SerialName("zone_id") val zoneId: String? = null,
    @SerialName("playlist_id") val playlistId: String? = null,
    @SerialName("item_id") val itemId: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    val kind: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
)
