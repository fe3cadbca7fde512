/*
 * Describes a player device as a kotlinx.serialization payload, with snake_case JSON keys where
 * property names differ.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only model, android, resolution, storageFreeMb and appVersion have no default, so decoding fails
 * when JSON omits one; other fields fall back to null, or false for the two flags.
 */
@Serializable
data class DeviceInfo(
    val model: String,
    val manufacturer: String? = null,
    val android: String,
    @SerialName("sdk_int") val sdkInt: Int? = null,
    val resolution: String,
    @SerialName("storage_free_mb") val storageFreeMb: Long,
    @SerialName("ip_local") val ipLocal: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_version_code") val appVersionCode: Long? = null,
    @SerialName("device_owner") val deviceOwner: Boolean = false,
    @SerialName("is_tv") val isTv: Boolean = false,
    @SerialName("ram_mb") val ramMb: Long? = null,
    @SerialName("low_ram") val lowRam: Boolean? = null,
    val hardware: String? = null,
    val sdk: Int? = null,
)
