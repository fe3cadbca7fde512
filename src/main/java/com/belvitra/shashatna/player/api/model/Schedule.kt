package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A timed assignment of a layout and its zone playlists; only id is required. Times are
 * "HH:MM[:SS]", dates ISO, days_mask as DaysMask reads it.
 */
@Serializable
data class Schedule(
    val id: String,
    val priority: Int = 0,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("days_mask") val daysMask: Int? = null,
    @SerialName("layout_id") val layoutId: String? = null,
    @SerialName("zone_playlists") val zonePlaylists: Map<String, String?> = emptyMap(),
    @SerialName("is_emergency") val isEmergency: Boolean = false,
)
