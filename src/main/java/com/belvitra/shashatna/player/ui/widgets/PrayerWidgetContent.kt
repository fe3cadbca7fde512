/*
 * Renders a prayer-times widget, stacking an optional city line, an optional countdown to the next
 * prayer and a cell for every Prayer entry, with the next prayer's cell flagged so PrayerCell can
 * highlight it. A single size unit derived from the widget's constraints scales every font and
 * gap, so the content grows and shrinks with the widget. The aspect ratio chooses the layout:
 * taller than wide gives one cell per line, anything else gives one evenly weighted row.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvitra.shashatna.player.widgets.DayPrayerTimes
import com.belvitra.shashatna.player.widgets.NextPrayer
import com.belvitra.shashatna.player.widgets.Prayer

import com.belvitra.shashatna.player.playlist.WidgetConfig

@Composable
fun PrayerWidgetContent(
    config: WidgetConfig,
    showCountdown: Boolean,
    next: NextPrayer,
    accent: Color,
    fg: Color,
    times: DayPrayerTimes,
) {
    // The padding is applied before BoxWithConstraints reads its constraints, so maxWidth and
    // maxHeight already exclude the 8 dp on each side.
    BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
        // Base size unit for all text and spacing, taken from the widget's
        // constraints with different ratios for tall and wide layouts.
        val token = (if (maxHeight > maxWidth) {
            // Example: a 200 x 400 dp tall box gives min(14, 20), so the unit is 14.
            minOf(maxWidth * 0.07f, maxHeight * 0.05f)
        } else {
            // Example: a 600 x 200 dp wide box gives min(20, 21), so the unit is 20.
            minOf(maxHeight * 0.10f, maxWidth * 0.035f)
        }).value

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The city line is omitted when config.str("city") returns null.
            config.str("city")?.let {
                Text(it, color = fg, fontSize = sp(token * 0.9f))
            }

            val nextPrayer = next.prayer
            if (showCountdown) {
                // Remaining time as hh:mm:ss, never negative.
                val secs = next.remaining.seconds.coerceAtLeast(0L)
                // Example: 3725 seconds remaining gives 3725 / 3600 = 1, 125 / 60 = 2 and 5, so
                // the time shows as 01:02:05.
                Text(
                    text = "${nextPrayer.arabic} بعد ${String.format("%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60)}",
                    color = accent,
                    fontSize = sp(token * 1.3f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The gap is only added together with the countdown, so hiding the countdown
                // leaves no empty space.
                Spacer(Modifier.height((token * 0.4f).dp))
            }

            val all = Prayer.entries
            val cell = Modifier.fillMaxWidth()
            // This is the same tall-versus-wide test used for the size unit, so a square box gets
            // the wide ratios and the row layout.
            if (this@BoxWithConstraints.maxHeight > this@BoxWithConstraints.maxWidth) {
                // Taller than wide: one prayer per line.
                all.forEach { p ->
                    PrayerCell(p, times.times.getValue(p), p == nextPrayer, fg, accent, token, cell)
                }
            } else {
                // Wide or square: all prayers side by side in one evenly spaced row.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives every cell an equal share of the row, whatever its text
                    // length.
                    all.forEach { p ->
                        PrayerCell(p, times.times.getValue(p), p == nextPrayer, fg, accent, token,
                            Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
