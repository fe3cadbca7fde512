/*
 * Holds one city's weather reading for kotlinx.serialization, mapping snake_case JSON keys to
 * properties; every field has a default, so absent keys still decode.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeatherDto(
    val city: String = "",
    @SerialName("temperature_c") val temperatureC: Double? = null,
    @SerialName("weather_code") val weatherCode: Int? = null,
    @SerialName("wind_kmh") val windKmh: Double? = null,
    @SerialName("fetched_at") val fetchedAt: String? = null
)
