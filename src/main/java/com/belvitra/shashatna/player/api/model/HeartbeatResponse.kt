/*
 * Models a heartbeat reply of commands, manifest version and server time.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to these defaults.
 */
@Serializable
data class HeartbeatResponse(
    val commands: List<CommandDto> = emptyList(),
    @SerialName("manifest_version")
    val manifestVersion: Long? = null,
    @SerialName("server_time")
    val serverTime: String? = null,
)
