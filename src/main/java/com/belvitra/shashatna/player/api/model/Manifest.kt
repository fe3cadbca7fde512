/*
 * Describes a player manifest for kotlinx.serialization, where every section besides version falls
 * back to an empty list, defaults or null when absent.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without version; generated_at and server_time map snake_case keys and stay
 * unparsed strings.
 */
@Serializable
data class Manifest(
    val version: Long,
    @SerialName("generated_at") val generatedAt: String? = null,
    val screen: ScreenConfig = ScreenConfig(),
    val layouts: List<Layout> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    val default: DefaultContent? = null,
    val emergency: Emergency? = null,
    @SerialName("server_time") val serverTime: String? = null,
)
