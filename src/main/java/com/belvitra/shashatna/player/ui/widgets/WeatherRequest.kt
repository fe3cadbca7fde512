/*
 * Sends an authenticated GET to the weather endpoint with the city URL-encoded as the query, and
 * decodes the response body as WeatherDto.
 */
package com.belvitra.shashatna.player.ui.widgets

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.DeviceApi.Companion.ensureOk
import com.belvitra.shashatna.player.api.model.WeatherDto
import com.belvitra.shashatna.player.api.model.deviceJson
import java.net.URLEncoder

/** Fetch current weather for a city. Returns null on a 404 instead of throwing. */
internal suspend fun Graph.weatherRequest(city: String): WeatherDto? {
    val req = api.authed(api.url("weather") + "?city=" + URLEncoder.encode(city, "UTF-8"))
        .get().build()
    // The use block closes the response on every exit, including the 404 return and any exception
    // from ensureOk.
    api.http.newCall(req).execute().use { r ->
        if (r.code == 404) return null
        r.ensureOk(true)
        return deviceJson.decodeFromString(WeatherDto.serializer(), r.body!!.string())
    }
}
