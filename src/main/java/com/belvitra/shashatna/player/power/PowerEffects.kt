/*
 * The only state is wake, which onChanged sets on each switch to screen-on and clears on each
 * switch to off. The method is synchronised, so two changes arriving together cannot interleave
 * around it.
 */
package com.belvitra.shashatna.player.power

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.data.Settings
import com.belvitra.shashatna.player.service.AdminReceiver

/**
 * The device side of a power change; the window (black, dim, keep-screen-on) is MainActivity's.
 * Off: release the wake lock and, as device admin, lock the device so the panel goes dark.
 * On: wake the panel and hold it bright until the next off.
 */
class PowerEffects(private val app: Context, settings: Settings) {
    private var wake: PowerManager.WakeLock? = null

    @Synchronized
    fun onChanged(previous: PowerState, state: PowerState) {
        // An unchanged screenOn, such as a repeated on, does nothing, so wake locks are never
        // stacked.
        if (previous.screenOn == state.screenOn) return
        if (state.screenOn) {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wake = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "shashatna:power")
                .apply { setReferenceCounted(false); acquire() }
        } else {
            wake?.release()
            wake = null
            val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // lockNow throws without an active device admin, so that is checked first.
            if (dpm.isAdminActive(ComponentName(app, AdminReceiver::class.java))) dpm.lockNow()
            else PlayerLog.i("power off: not device admin; window only")
        }
    }
}
