/*
 * Runs one Watchdog.check against Robolectric's application shadow. beat backdates the activity
 * heartbeat in the settings preferences, runs the check, and then asserts two things:
 * PlayerService was started, and an alarm aimed at WatchdogReceiver was scheduled. The two tests
 * differ only in the heartbeat's age, four minutes against one, and they check whether
 * MainActivity was launched.
 */
package com.belvitra.shashatna.player.service

import android.app.AlarmManager
import com.belvitra.shashatna.player.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One watchdog beat: service started, stale activity relaunched, next beat armed. */
@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadow = shadowOf(app)

    /**
     * aliveAgoMs is subtracted from the current wall clock. commit, unlike apply, finishes the
     * write before check reads the value.
     */
    private fun beat(aliveAgoMs: Long) {
        app.getSharedPreferences("settings", 0).edit().putLong("activity_alive_at", System.currentTimeMillis() - aliveAgoMs).commit()
        Watchdog.check(app)
        assertEquals(PlayerService::class.java.name, shadow.nextStartedService.component?.className)
        // The alarm's PendingIntent is unwrapped through its shadow to reach the Intent it will
        // fire.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(WatchdogReceiver::class.java.name, shadowOf(alarm!!.operation).savedIntent.component?.className)
    }

    @Test fun staleActivityIsRelaunched() {
        beat(4 * 60_000L)
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }

    @Test fun freshActivityIsLeftAlone() {
        beat(60_000L)
        assertNull(shadow.nextStartedActivity)
    }
}
