/*
 * Reads the status that PackageInstaller attaches to the session's result broadcast and logs it at
 * info, warning or error level; it changes no state.
 */
package com.belvitra.shashatna.player.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.belvitra.shashatna.player.core.PlayerLog

/** Logs the result of the PackageInstaller session that OtaUpdater.install committed. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as STATUS_FAILURE, so it is logged as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> PlayerLog.i("OTA install succeeded")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> PlayerLog.w("OTA install waits for user action")
            else -> PlayerLog.e("OTA install failed ($status): $msg")
        }
    }
}
