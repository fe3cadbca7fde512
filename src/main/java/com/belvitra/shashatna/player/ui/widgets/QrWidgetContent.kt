/*
 * Draws a QR bitmap on a white rounded card sized to the largest square that fits, with an
 * optional caption centred underneath. When a caption is present, the square gives up a fifth of
 * the height to it, and the caption's layout direction follows the direction detected from its
 * text.
 */
package com.belvitra.shashatna.player.ui.widgets

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.belvitra.shashatna.player.widgets.TextDir
import com.belvitra.shashatna.player.widgets.TextDirection

@Composable
fun QrWidgetContent(
    caption: String?,
    bmp: Bitmap,
    fg: Color,
) {
    BoxWithConstraints {
        // Largest square that fits (accounting for the caption line below when present).
        val squareSide = minOf(maxWidth, maxHeight * if (caption != null) 0.8f else 1f)
        // This uses the full height whether or not there is a caption, so a 200 dp box gives a
        // size of 14.
        val captionSize = sp(maxHeight.value * 0.07f)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // White rounded card behind the QR code.
            Box(
                Modifier
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(squareSide * 0.04f),
            ) {
                // The image takes 0.92 of the side and the padding 0.04 on each side, so the card
                // fills exactly the square, for example 147.2 + 2 x 6.4 = 160 dp.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(squareSide * 0.92f),
                )
            }
            // With a null caption no text is drawn, and the square already had the full height to
            // use.
            caption?.let {
                val dir = TextDirection.detect(it)
                // Layout direction follows the caption's detected script.
                CompositionLocalProvider(
                    LocalLayoutDirection provides if (dir == TextDir.RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
                ) {
                    // The text is capped at two lines so a long caption cannot push past the space
                    // left below the square.
                    Text(it, color = fg, fontSize = captionSize, textAlign = TextAlign.Center, maxLines = 2)
                }
            }
        }
    }
}
