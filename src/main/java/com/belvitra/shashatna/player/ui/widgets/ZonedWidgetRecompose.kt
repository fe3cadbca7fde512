/*
 * Stores one zoned widget's arguments for re-running it. The target is a ZoneId for the prayer and
 * clock widgets and a Graph for the weather widget, and invoke casts it back according to kind.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.belvitra.shashatna.player.Graph
import java.time.ZoneId
import okhttp3.ConnectionPool

// Re-runs the prayer (0), clock (1) or weather (2) widget when its scope is invalidated.
class ZonedWidgetRecompose : Function2<Any?, Any?, Any?> {
    @JvmField val kind: Int
    /**
     * Must be a ZoneId when kind is 0 or 1 and a Graph for any other kind, or the cast in invoke
     * throws ClassCastException.
     */
    @JvmField val target: Any
    @JvmField val pool: ConnectionPool
    @JvmField val fg: Long
    @JvmField val changed: Int

    /**
     * Weather constructor: kind is fixed to 2, so invoke takes the else branch, which passes the
     * Graph before the pool.
     */
    constructor(graph: Graph, pool: ConnectionPool, fg: Long, changed: Int) {
        this.kind = 2
        this.target = graph
        this.pool = pool
        this.fg = fg
        this.changed = changed
    }

    override fun invoke(composer: Any?, flags: Any?): Any? {
        return when (kind) {
            0 -> {
                val impl = composer as ComposerImpl
                flags as Int
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                PrayerWidget_XO_JAsU(pool, target as ZoneId, fg, impl, updateChangedFlags)
                Unit
            }
            1 -> {
                val impl = composer as ComposerImpl
                flags as Int
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ClockWidget_XO_JAsU(pool, target as ZoneId, fg, impl, updateChangedFlags)
                Unit
            }
            else -> {
                val impl = composer as ComposerImpl
                flags as Int
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                WeatherWidget_XO_JAsU(target as Graph, pool, fg, impl, updateChangedFlags)
                Unit
            }
        }
    }

    /**
     * Prayer and clock constructor: kind 0 or 1 selects prayer or clock, and any other value sends
     * the ZoneId into the Graph cast.
     */
    constructor(pool: ConnectionPool, zone: ZoneId, fg: Long, changed: Int, kind: Int) {
        this.kind = kind
        this.pool = pool
        this.target = zone
        this.fg = fg
        this.changed = changed
    }
}
