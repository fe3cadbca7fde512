/*
 * Holds a prayer cell's arguments so that the composer can call PrayerCell_2poqoh4 again with the
 * same values.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.belvitra.shashatna.player.widgets.Prayer
import java.time.ZonedDateTime

// Re-runs a prayer cell when its scope is invalidated.
class PrayerCellRecompose(
    @JvmField val prayer: Prayer,
    @JvmField val time: ZonedDateTime,
    @JvmField val highlight: Boolean,
    @JvmField val color: Long,
    @JvmField val accent: Long,
    @JvmField val size: Float,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        flags as Int
        // The flags argument is only cast; the stored changed value, with its lowest bit set, goes
        // through updateChangedFlags and is passed on.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        PrayerCell_2poqoh4(prayer, time, highlight, color, accent, size, modifier, impl, updateChangedFlags)
        return Unit
    }
}
