/*
 * A started service with no binding. Each start runs onStartCommand, which promotes the service to
 * foreground when PlatformPolicy requires it and then arms Watchdog. start applies the same
 * PlatformPolicy test to choose startForegroundService or startService, so the promise to call
 * startForeground always matches how the service was started.
 */
package com.belvitra.shashatna.player.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.device.PlatformPolicy

/**
 * Keeps the player process alive: runs in the foreground where the platform requires it and arms
 * the [Watchdog].
 */
class PlayerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sdk = Build.VERSION.SDK_INT
        // A service started by startForegroundService must call startForeground promptly.
        if (PlatformPolicy.usesStartForegroundService(sdk)) {
            // The channel must exist before the notification is posted; creating an existing
            // channel again only updates it.
            if (PlatformPolicy.needsNotificationChannel(sdk)) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.player_service), NotificationManager.IMPORTANCE_LOW)
                )
            }
            val n = Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.player_service))
                .setOngoing(true)
                .build()
            if (PlatformPolicy.needsForegroundServiceType(sdk)) {
                // Id 1, because startForeground rejects an id of 0.
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else startForeground(1, n)
        }
        // Armed on every start, including a sticky restart.
        Watchdog.arm(this)
        // If the process is killed, the system recreates the service and calls onStartCommand
        // again with a null intent.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "player"

        fun start(ctx: Context) {
            val intent = Intent(ctx, PlayerService::class.java)
            if (PlatformPolicy.usesStartForegroundService(Build.VERSION.SDK_INT)) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }
    }
}
