/*
 * Forwards every alarm broadcast to Watchdog.check and ignores the intent's contents.
 */
package com.belvitra.shashatna.player.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of the [Watchdog] alarm: one heartbeat per delivery. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = Watchdog.check(ctx)
}
