package com.belvitra.shashatna.player.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.belvitra.shashatna.player.command.CommandExecutor
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.device.PlatformPolicy
import com.belvitra.shashatna.player.graph

/**
 * Heartbeat that keeps the player alive.
 *
 * [arm] schedules an allow-while-idle alarm that fires [WatchdogReceiver] after [PERIOD_MS].
 * Each tick ([check]) starts [PlayerService], relaunches the main activity if its
 * `activityAliveAt` stamp is older than [STALE_MS], and re-arms the next beat.
 */
object Watchdog {
    /** Delay between two heartbeats. */
    private const val PERIOD_MS = 2 * 60 * 1_000L
    // How long the activity may go without refreshing its alive stamp before it is relaunched.
    private const val STALE_MS = 3 * 60 * 1_000L

    /**
     * Arm (or re-arm) the watchdog alarm for one [PERIOD_MS] from now. Safe to call repeatedly;
     * the same PendingIntent is reused, so a new call replaces the previously scheduled alarm.
     */
    fun arm(ctx: Context) {
        // Alarms are one-shot, so the chain continues only because check re-arms on every tick.
        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            ctx,
            1,
            Intent(ctx, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Elapsed-realtime base matches ELAPSED_REALTIME_WAKEUP and is unaffected by wall-clock
        // changes, e.g. now + 120_000 ms.
        val fireAt = SystemClock.elapsedRealtime() + PERIOD_MS
        // Prefer the exact allow-while-idle alarm; where exact alarms need a permission that has not
        // been granted, fall back to the inexact allow-while-idle variant.
        if (PlatformPolicy.exactAlarmNeedsCheck(Build.VERSION.SDK_INT) && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireAt, pending)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireAt, pending)
        }
    }

    /**
     * One heartbeat: ensure the service is alive, relaunch a stale activity, re-arm.
     */
    fun check(ctx: Context) {
        // Ensure the service is running.
        PlayerService.start(ctx)
        // Relaunch the main activity if it has not refreshed its alive stamp recently.
        val activityAliveAt = ctx.graph.settings.activityAliveAt
        // Wall-clock age: a stamp of 0 gives a huge age and forces a relaunch, while a clock set
        // backwards gives a negative age and skips it.
        val age = System.currentTimeMillis() - activityAliveAt
        // STALE_MS exceeds PERIOD_MS, so an activity that keeps refreshing its stamp between beats
        // is never relaunched.
        if (age > STALE_MS) {
            PlayerLog.w("watchdog: activity not alive for ${age / 1_000}s; relaunching")
            CommandExecutor.launchMain(ctx)
        }
        // Re-arm last so the next beat is scheduled even when a relaunch happened.
        arm(ctx) // re-arm the next beat
    }
}
