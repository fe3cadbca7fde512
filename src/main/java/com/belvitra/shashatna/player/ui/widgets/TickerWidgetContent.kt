/*
 * Scrolls one line of bold text horizontally inside the caller's constrained box. The text is
 * measured without a width limit and its width is stored in state. Once that width is known, a
 * coroutine loops a linear animation of an x offset from just outside one edge to just outside the
 * other. A layout modifier places the text at the current offset. The loop restarts whenever the
 * text, direction, measured width or box width changes.
 */
package com.belvitra.shashatna.player.ui.widgets

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.belvitra.shashatna.player.widgets.TextDir
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Continuous marquee. The text enters at one edge and scrolls across until it has left at
 * the other (ltr → in at the right; rtl → in at the left), then starts over.
 */
internal class TickerWidgetContent(
    private val text: String,
    private val dir: TextDir,
    private val speed1080: Double,
    private val fg: Color,
    private val cfg: Configuration,
) {
    // The font is sized from the strip height.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val density = LocalDensity.current
        // Shorter screen side in px, floored at 240 so that a very small reported size cannot make
        // the scroll speed tiny.
        val screenHpx = with(density) { min(cfg.screenHeightDp, cfg.screenWidthDp).dp.toPx() }.coerceAtLeast(240f)
        val boxW = with(density) { maxWidth.toPx() }
        val fontSize = sp(maxHeight * 0.55f)

        // Starts at 0 and is reset to 0 when the text changes, which holds the animation until the
        // new width is measured.
        var textW by remember(text) { mutableIntStateOf(0) }
        val offset = remember(text, dir) { Animatable(0f) }

        LaunchedEffect(text, dir, textW, boxW) {
            // A width of 0 means the text is not measured yet; the effect reruns once
            // onSizeChanged sets it.
            if (textW == 0) return@LaunchedEffect
            // Speed is given per 1080 px of the screen's shorter side.
            val pps = (speed1080.coerceIn(10.0, 600.0) * screenHpx / 1080.0).toFloat().coerceAtLeast(5f)
            val sign = if (dir == TextDir.RTL) 1 else -1
            // RTL moves right, from fully hidden left of the box (-textW) to the right edge; LTR
            // runs the other way.
            val startX = if (sign > 0) -textW.toFloat() else boxW
            val endX = if (sign > 0) boxW else -textW.toFloat()
            // The distance is boxW + textW, e.g. (1000 + 500) px at 100 px/s takes 15000 ms.
            val durationMs = ((boxW + textW) / pps * 1000).toInt()
            offset.snapTo(startX)
            while (true) {
                offset.animateTo(endX, tween(durationMs, easing = LinearEasing))
                offset.snapTo(startX)
            }
        }

        Text(
            text,
            modifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
                    layout(constraints.maxWidth, placeable.height) {
                        // Reading offset.value during placement means each animation frame only
                        // re-places the text and does not recompose it.
                        placeable.place(offset.value.roundToInt(), 0)
                    }
                }
                .onSizeChanged { textW = it.width },
            color = fg,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
        )
    }
}
