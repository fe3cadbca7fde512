/*
 * Renders a remote-friendly Compose button whose look follows its own focus state. One remembered
 * interaction source is passed to the Material Button and also read back as a focused flag. Each
 * focus change therefore recomposes the button with a new scale, border and colors, and focus
 * takes priority over the selected flag.
 */
package com.belvitra.shashatna.player.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvitra.shashatna.player.ui.Brand

val FocusColor = Color(0xFFF2A541)

/**
 * A focusable TV button. While focused it scales up, draws a ring in [FocusColor]
 * and uses [FocusColor] as its container color.
 *
 * [requester], when given, is attached to the button as its focus requester.
 */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    requester: FocusRequester? = null,
) {
    // Remembered so the same source survives recomposition; it must be the one passed to Button
    // below, otherwise focus events land elsewhere and focused stays false.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The chain runs caller modifier, optional scale, then border; the border comes after
    // graphicsLayer, so it grows with the button. When unfocused the border is zero-width and
    // transparent, so nothing is drawn.
    val finalModifier = (if (requester != null) modifier.focusRequester(requester) else modifier)
        .let { base ->
            val sc = if (focused) 1.08f else 1f
            if (sc != 1f) base.graphicsLayer(scaleX = sc, scaleY = sc) else base
        }
        .border(
            width = if (focused) 3.dp else 0.dp,
            brush = SolidColor(if (focused) FocusColor else Color.Transparent),
            shape = RoundedCornerShape(24.dp),
        )
    Button(
        onClick = onClick,
        modifier = finalModifier,
        interactionSource = interactionSource,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = 20.dp, vertical = 10.dp,
        ),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Focus is checked first, so a selected button with focus shows FocusColor rather
                // than Brand; unselected, unfocused buttons get a translucent white.
                focused -> FocusColor
                selected -> Brand
                else -> Color(0x33FFFFFF)
            },
            contentColor = if (focused) Color.Black else Color.White,
        ),
    ) {
        Text(text, fontSize = 18.sp)
    }
}
