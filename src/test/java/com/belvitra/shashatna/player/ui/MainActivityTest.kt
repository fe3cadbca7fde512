/*
 * Builds MainActivity with Robolectric and feeds it KeyEvents whose down time, event time and
 * repeat count are set by hand. It then reads settingsRequested to see whether a hidden-settings
 * gesture fired. Hold lengths and sequence windows are therefore judged from those timestamps, not
 * from the test's clock. opened reads the flag and resets it, so each gesture in a test is checked
 * on its own.
 */
package com.belvitra.shashatna.player.ui

import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import com.belvitra.shashatna.player.service.PlayerService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hidden-settings keys as MainActivity reads them: key events in, settingsRequested out. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs before the activity is built, so its Compose content recomposes within this test.
     */
    init { unstickComposeDispatchers() }
    private val a: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun key(code: Int, down: Long, at: Long = down, action: Int = ACTION_DOWN, repeat: Int = 0) =
        a.dispatchKeyEvent(KeyEvent(down, at, action, code, repeat))

    /**
     * Read and clear, so only a new gesture can set the flag again.
     */
    private fun opened() = a.settingsRequested.value.also { a.settingsRequested.value = false }

    /** UP UP DOWN DOWN LEFT RIGHT LEFT RIGHT, one press every [step] ms from [t0]. */
    private fun sequence(t0: Long, step: Long) =
        intArrayOf(19, 19, 20, 20, 21, 22, 21, 22).forEachIndexed { i, c -> key(c, t0 + i * step) }

    @Test fun keysOpenThePinPadAndBackCancels() {
        assertEquals(PlayerService::class.java.name, shadowOf(a.application).nextStartedService.component?.className)
        // BACK is consumed and leaves the activity running.
        assertTrue(key(KeyEvent.KEYCODE_BACK, 1) && !a.isFinishing)
        assertFalse(a.settingsRequested.value)
        key(KeyEvent.KEYCODE_MENU, 10); assertTrue(opened())
        key(KeyEvent.KEYCODE_SETTINGS, 20); assertTrue(opened())
        sequence(100, 500); assertTrue(opened())
        // Down at 10 000 and a repeat at 13 000 make a 3 000 ms hold, which opens the pad.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 10_000); key(KeyEvent.KEYCODE_DPAD_CENTER, 10_000, 13_000, repeat = 30)
        assertTrue(a.settingsRequested.value)
        // While the PIN pad is up, BACK reaches it and cancels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        key(KeyEvent.KEYCODE_BACK, 20_000); key(KeyEvent.KEYCODE_BACK, 20_000, action = ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(a.settingsRequested.value)
    }

    @Test fun sequenceMustFitItsWindow() {
        // Eight presses 1 200 ms apart span 7 × 1 200 = 8 400 ms and miss the window. At 1 000 ms
        // apart they span 7 000 ms and fit.
        sequence(0, 1_200); assertFalse(opened())            // first press 8.4 s before the last
        sequence(20_000, 1_000); assertTrue(opened())        // 7 s
        // The stray UP at 40 000 does not spoil the match that follows. The next line swaps the
        // sixth key for LEFT, which must not match.
        key(19, 40_000); sequence(40_100, 100); assertTrue(opened()) // an extra leading key is dropped
        intArrayOf(19, 19, 20, 20, 21, 21, 21, 22).forEachIndexed { i, c -> key(c, 50_000L + i * 100) }
        assertFalse(opened())
    }

    @Test fun okHoldFiresOnceAfterThreeSecondsAndSwallowsTheRestOfThePress() {
        val c = KeyEvent.KEYCODE_ENTER
        key(c, 1_000)
        // The last repeat at 3 950 is 2 950 ms into the hold, just short of 3 000.
        for (t in 1_050L..3_950L step 50) key(c, 1_000, t, repeat = 1)
        assertFalse(a.settingsRequested.value)
        key(c, 1_000, 4_000, repeat = 60); assertTrue(opened())
        // Repeats and the release of that press go nowhere; the next press times afresh.
        assertTrue(key(c, 1_000, 4_050, repeat = 61) && key(c, 1_000, 4_100, action = ACTION_UP))
        assertFalse(a.settingsRequested.value)
        // The new down at 5 000 restarts the timing, so a repeat at 7 900 is only 2 900 ms in.
        key(c, 5_000); key(c, 5_000, 7_900, repeat = 58); assertFalse(opened())
    }

    @Test fun releaseResetsTheHold() {
        val c = KeyEvent.KEYCODE_DPAD_CENTER
        // Released at 2 550. The press from 2 600 is 2 400 ms in at 5 000 and reaches 3 000 ms
        // only at 5 600.
        key(c, 0); key(c, 0, 2_500, repeat = 50); key(c, 0, 2_550, action = ACTION_UP)
        key(c, 2_600); key(c, 2_600, 5_000, repeat = 48)
        assertFalse(a.settingsRequested.value)
        key(c, 2_600, 5_600, repeat = 60); assertTrue(opened())
    }
}
