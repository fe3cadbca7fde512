package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Latest app release with its download location, checksum, size and
 * [signature].
 */
@Serializable
data class AppLatest(
    @SerialName("version_code") val versionCode: Long,
    @SerialName("version_name") val versionName: String = "",
    val url: String,
    val sha256: String,
    val size: Long = 0,
    val signature: String,
)
