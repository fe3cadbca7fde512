/*
 * Sizes and frames the clock widget's text. From the box constraints it picks a base size and
 * switches the layout direction to right-to-left. It then passes that size, with the time text,
 * colour, date flags and shared time state, to ClockWidgetColumnLambda, which draws the lines.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.time.ZonedDateTime

class ClockWidgetBoxLambda(
    private val time: String,
    private val fg: Long,
    private val showDate: Boolean,
    private val showHijri: Boolean,
    private val nowDelegate: MutableState<ZonedDateTime>
) : Function3<BoxWithConstraintsScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(scope: BoxWithConstraintsScopeImpl, impl: ComposerImpl, changed: Int) {
        // If the caller left the scope's change bits unset, it asks the composer and records 4 for
        // a changed scope or 2 for an unchanged one.
        val flags = if ((changed and 6) == 0) changed or (if (impl.changed(scope)) 4 else 2) else changed
        if ((flags and 19) == 18 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            // Base text size follows the smaller of the box's height and width
            val base = minOf(scope.maxHeight * 0.42f, scope.maxWidth * 0.2f)
            val providedValue = LocalLayoutDirection provides LayoutDirection.Rtl
            // Example: a box 100dp tall and 300dp wide gives min(42, 60) = 42dp, which is passed
            // on as the plain Float 42.
            AnchoredGroupPath.CompositionLocalProvider(
                providedValue,
                rememberComposableLambda(
                    566990072,
                    ClockWidgetColumnLambda(this.time, this.fg, base.value, this.showDate, this.showHijri, this.nowDelegate),
                    impl
                ),
                impl,
                56
            )
        }
    }
}
