package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.belvitra.shashatna.player.playlist.WidgetConfig

/** The widget's settings pool is its [WidgetConfig]. */
typealias EntityPool = WidgetConfig

/** Converts a [Dp] size to [TextUnit] using the current density. */
@Composable
fun sp(size: Dp): TextUnit = with(LocalDensity.current) { size.toSp() }
