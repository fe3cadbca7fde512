/*
 * Holds one heartbeat report (app version, manifest, current item, free storage, uptime, cache
 * size and errors) as a kotlinx-serializable data class whose properties map to snake_case JSON
 * keys.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing key is allowed only for properties with defaults, so manifestVersion
 * and currentItem must appear, even as null.
 */
@Serializable
data class HeartbeatRequest(
    @SerialName("app_version") val appVersion: String,
    @SerialName("manifest_version") val manifestVersion: Long?,
    @SerialName("current_item") val currentItem: CurrentItem?,
    @SerialName("storage_free_mb") val storageFreeMb: Long,
    @SerialName("uptime_s") val uptimeS: Long,
    @SerialName("cached_bytes") val cachedBytes: Long,
    val errors: List<HeartbeatError> = emptyList(),
    @SerialName("app_version_code") val appVersionCode: Long? = null,
    @SerialName("screen_state") val screenState: String? = null,
    val volume: Int? = null,
    @SerialName("pending_downloads") val pendingDownloads: Int? = null,
    @SerialName("power_state") val powerState: String? = null,
)
