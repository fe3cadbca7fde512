/*
 * Draws the clock widget's lines as a horizontally centred column: the bold time at the base size,
 * then the optional weekday and Gregorian date, then the Hijri date, each smaller and dimmed. The
 * date lines read the shared ZonedDateTime state, so writes to it recompose them. The column's
 * layout node is created or reused first, and every group opened here is closed before returning.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.animation.`Scale$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ClockWidgetColumnLambda(
    private val time: String,
    private val fg: Long,
    private val base: Float,
    private val showDate: Boolean,
    private val showHijri: Boolean,
    private val nowDelegate: MutableState<ZonedDateTime>
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(impl: ComposerImpl, changed: Int) {
        // Skips the body only when the change bits mark the inputs unchanged and the composer
        // allows skipping.
        if ((changed and 3) == 2 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            // Column node, centered horizontally
            val horizontal = Alignment.Companion.CenterHorizontally
            val companion = Modifier.Companion
            val policy = columnMeasurePolicy(Arrangement.Top, horizontal, impl, 48)
            val compoundKeyHash = impl.compoundKeyHash
            val map = impl.currentCompositionLocalScope()
            val modifier = materializeModifier(impl, companion)
            val constructor = ComposeUiNode.Companion.Constructor
            impl.startReusableNode()
            // The first composition creates a new layout node, and later compositions reuse the
            // node already in place.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The composite key hash is written on insert, and otherwise only when it differs from
            // the remembered value.
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `Scale$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setCompositeKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, modifier, ComposeUiNode.Companion.SetModifier)

            val f = this.base
            // The time line is bold, in the fg colour, and sized from the full base value.
            Text__4IGK_g(this.time, null, this.fg, sp_8Feqmps(f, impl), null, FontWeight.Bold, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, impl, 196608, 3072, 122834)
            // Each optional line sits in its own replace group, so toggling showDate does not
            // shift the slots of the Hijri line.
            impl.startReplaceGroup(-2003693218)
            if (this.showDate) {
                // Weekday, day, month name and year are formatted with the Arabic locale from the
                // current shared time, at 0.28 × base, e.g. 11.76 for a base of 42.
                val strFormat = this.nowDelegate.value.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Arabic))
                Text__4IGK_g(strFormat, null, Color.`copy_wmQWz5c$default`(this.fg, 0.85f), sp_8Feqmps(0.28f * f, impl), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, impl, 0, 3072, 122866)
            }
            impl.end(false)
            impl.startReplaceGroup(-2003684360)
            if (this.showHijri) {
                // Hijri.of may return null, and the line is then still emitted with empty text.
                val hijri = Hijri.of(this.nowDelegate.value.toLocalDate())
                val hijriText = if (hijri != null) {
                    // month is 1-based, hence month - 1 when indexing Hijri.months.
                    val (year, month, day) = hijri
                    "$day ${Hijri.months[month - 1]} $year هـ"
                } else {
                    ""
                }
                // This line is slightly smaller than the Gregorian one: 0.26 × base, e.g. 10.92
                // for a base of 42.
                Text__4IGK_g(hijriText, null, Color.`copy_wmQWz5c$default`(this.fg, 0.85f), sp_8Feqmps(0.26f * f, impl), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, impl, 0, 3072, 122866)
            }
            impl.end(false)
            // Closes the column node started by startReusableNode.
            impl.end(true)
        }
    }
}
