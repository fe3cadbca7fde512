/*
 * Polls one city's weather off the main thread and writes each non-null result into the shared
 * state, looping until the city is blank or the coroutine is cancelled.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.MutableState
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.WeatherDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun refreshWeather(
    city: String,
    graph: Graph,
    data: MutableState<WeatherDto?>,
) {
    while (true) {
        if (city.isBlank()) return
        val r = runCatching { withContext(Dispatchers.IO) { graph.weatherRequest(city) } }
        val w = r.getOrNull()
        // Failures keep the last good value shown.
        if (w != null) data.value = w
        val ok = r.isSuccess && w != null
        // Refresh every 30 minutes after a successful load, retry after 5 minutes otherwise.
        delay(if (ok) 30 * 60_000L else 5 * 60_000L)
    }
}
