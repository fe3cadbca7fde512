/*
 * Renders a centred bold title with an optional smaller, slightly faded subtitle under it, filling
 * the parent after 16 dp of padding. One base size is computed from the padded box's constraints,
 * and the subtitle's size and the gap before it both scale from that base, so the whole block
 * grows and shrinks together.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Big static text. The font is sized from the widget's height and width; the text wraps.
 */
@Composable
internal fun TextWidgetContent(
    title: String,
    fg: Color,
    align: TextAlign,
    subtitle: String?,
) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        // Takes the smaller of 18% of the padded height and 8% of the padded width, so short
        // strips are bound by height and narrow boxes by width; e.g. a 400x100 dp box gives
        // min(18, 32) = 18, and a 100x400 dp box gives min(72, 8) = 8.
        val font = minOf(maxHeight * 0.18f, maxWidth * 0.08f) // cap height AND an approx. width
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank title draws nothing, so a subtitle alone is still centred.
            if (title.isNotBlank()) {
                Text(
                    title,
                    modifier = Modifier.fillMaxWidth(),
                    color = fg,
                    fontSize = sp(font),
                    fontWeight = FontWeight.Bold,
                    textAlign = align,
                )
            }
            // A null or blank subtitle skips both the spacer and the text.
            if (!subtitle.isNullOrBlank()) {
                // The gap is 30% of the title size, e.g. 18 gives 5.4 dp, and the subtitle font is
                // 55% of it.
                Spacer(Modifier.height((font.value * 0.30f).dp))
                Text(
                    subtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = fg.copy(alpha = 0.9f),
                    fontSize = sp(font * 0.55f),
                    textAlign = align,
                )
            }
        }
    }
}
