package com.belvitra.shashatna.player

import android.content.Context
import com.belvitra.shashatna.player.device.DeviceClass

val Context.graph: Graph get() = (applicationContext as PlayerApp).graph

/** Classifies the device by its total RAM (MB) and the system's low-RAM flag. */
fun detectDeviceClass(ctx: Context): DeviceClass {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE)
        as android.app.ActivityManager
    val info = android.app.ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    // totalMem is in bytes; integer division truncates to whole MB, so 3,221,225,472 bytes gives
    // 3072.
    return DeviceClass(info.totalMem / (1024 * 1024), am.isLowRamDevice)
}

/**
 * The Application: owns the [Graph] and the media download runs. WorkManager starts on demand from
 * its configuration here (nothing merges the library's start-up provider into the manifest).
 */
class PlayerApp : android.app.Application(), androidx.work.Configuration.Provider {
    val graph: Graph by lazy { Graph(this) }

    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    /**
     * A crash stores its trace as `pending_crash` (Graph.start sends it with the next heartbeat)
     * and starts the player again through [RestartActivity][com.belvitra.shashatna.player.service.RestartActivity].
     */
    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            try {
                // commit(): the process dies right after, so the write must not be deferred.
                getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putString("pending_crash", e.stackTraceToString()).commit()
                startActivity(
                    android.content.Intent(this, com.belvitra.shashatna.player.service.RestartActivity::class.java)
                        .putExtra("pid", android.os.Process.myPid())
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } finally {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    companion object {
        /** Enqueues the one unique [DownloadWorker] run; a request made while one runs follows it. */
        fun enqueue(ctx: Context) {
            val request = androidx.work.OneTimeWorkRequestBuilder<com.belvitra.shashatna.player.cache.DownloadWorker>()
                .setConstraints(androidx.work.Constraints(requiredNetworkType = androidx.work.NetworkType.CONNECTED))
                .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            androidx.work.WorkManager.getInstance(ctx)
                .enqueueUniqueWork("media-download", androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
