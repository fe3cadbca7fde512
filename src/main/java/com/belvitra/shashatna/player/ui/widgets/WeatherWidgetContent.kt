/*
 * Draws a centred weather card scaled to its box, showing the city name, the temperature and an
 * optional condition label. It reads the latest weather from a MutableState, so it recomposes
 * whenever a refresh writes a new value. As a composable lambda object, it captures the city,
 * colour, config and state once and renders them on each call.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvitra.shashatna.player.api.model.WeatherDto
import kotlin.math.roundToInt
import com.belvitra.shashatna.player.playlist.WidgetConfig

private class WeatherWidgetContent(
    private val city: String,
    private val fg: Color,
    private val config: WidgetConfig,
    private val data: MutableState<WeatherDto?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Text size follows whichever limit is tighter, 30% of the height or 12% of the width;
            // for example, a box 200dp tall and 400dp wide gives min(60, 48) = 48dp as the base.
            val baseDp = minOf(maxHeight * 0.3f, maxWidth * 0.12f)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = city,
                    color = fg,
                    fontSize = sp(baseDp * 0.6f),
                    maxLines = 1,
                )
                val t = data.value
                val units = config.str("units")
                val temp =
                    t?.temperatureC?.let {
                        // Only the exact "imperial" setting converts to Fahrenheit, and any other
                        // value shows Celsius; for example, 21.5°C becomes 70.7, which rounds to
                        // 71°F.
                        if (units == "imperial") {
                            "${(it * 9 / 5 + 32).roundToInt()}°F"
                        } else {
                            "${it.roundToInt()}°C"
                        }
                    } ?: "--"
                Text(
                    text = temp,
                    color = fg,
                    fontSize = sp(baseDp),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Maps the weather code to a short description.
                val d =
                    t?.weatherCode?.let { c ->
                        when (c) {
                            0 -> "صحو"
                            1, 2 -> "غائم جزئياً"
                            3 -> "غائم"
                            45, 48 -> "ضباب"
                            in 51..57 -> "رذاذ"
                            in 61..67, in 80..82 -> "أمطار"
                            in 71..77, 85, 86 -> "ثلوج"
                            in 95..99 -> "عواصف رعدية"
                            else -> ""
                        }
                    } ?: ""
                // An empty label from an unlisted or missing code hides this line entirely instead
                // of leaving a blank gap.
                if (d.isNotBlank()) {
                    // It is dimmed to 85% alpha at 45% of the base size, so it reads as secondary.
                    Text(
                        text = d,
                        color = fg.copy(alpha = 0.85f),
                        fontSize = sp(baseDp * 0.45f),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
