/*
 * Captures one simple widget's connection pool, colour and change bits, and its kind picks which
 * widget function invoke calls again with them.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import okhttp3.ConnectionPool

// Re-runs the ticker (0), QR (1, 2) or text widget when its scope is invalidated.
class SimpleWidgetRecompose(
    @JvmField val pool: ConnectionPool,
    @JvmField val fg: Long,
    @JvmField val changed: Int,
    @JvmField val kind: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        // flags is only cast to Int and is otherwise unused.
        flags as Int
        // Every branch passes changed, with its lowest bit set, through updateChangedFlags. Kinds
        // 1 and 2 both call QrWidget_RPmYEkk, and any kind other than 0, 1 or 2 goes to
        // TextWidget_RPmYEkk.
        return when (kind) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                TickerWidget_RPmYEkk(pool, fg, impl, updateChangedFlags)
                Unit
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                QrWidget_RPmYEkk(pool, fg, impl, updateChangedFlags)
                Unit
            }
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                QrWidget_RPmYEkk(pool, fg, impl, updateChangedFlags)
                Unit
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                TextWidget_RPmYEkk(pool, fg, impl, updateChangedFlags)
                Unit
            }
        }
    }
}
