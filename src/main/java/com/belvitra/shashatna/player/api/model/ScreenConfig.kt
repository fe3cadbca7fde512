/*
 * Holds one screen's settings decoded from JSON, where absent keys take the defaults below and two
 * properties read snake_case keys.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * powerSchedule stays raw JsonElement, so its structure goes unchecked here.
 */
@Serializable
data class ScreenConfig(
    val name: String = "",
    val orientation: String = "landscape",
    val timezone: String = "Asia/Riyadh",
    val volume: Int = 100,
    @SerialName("power_schedule") val powerSchedule: JsonElement? = null,
    @SerialName("video_max_height") val videoMaxHeight: Int? = null,
    val id: String? = null,
)
