package com.belvitra.shashatna.player.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.service.PlayerService
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.device.HiddenSettingsTrigger
import com.belvitra.shashatna.player.service.AdminReceiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Single host activity. UI is Compose; MENU/SETTINGS, a held OK key or a key sequence opens the
 * hidden settings PIN screen. Runs fullscreen, pins the task when it is device owner, and follows
 * the remotely set orientation. [dispatchKeyEvent] is the single place hardware keys are read —
 * keyboard and TV remote alike.
 */
class MainActivity : ComponentActivity() {

    /**
     * Set by the key triggers below and by the long-press overlay in AppContent; while it is true,
     * dispatchKeyEvent skips all trigger and BACK handling.
     */
    val settingsRequested = mutableStateOf(false)
    val trigger = HiddenSettingsTrigger()

    /**
     * Swiped-in bars show only transiently. This is called again on resume and on focus gain
     * because the system can bring the bars back.
     */
    fun hideSystemBars() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Apply the persisted language (Arabic by default) and its layout direction to this
        // activity's context.
        val lang = runCatching { newBase.graph.settings.p.getString("language", "ar") ?: "ar" }.getOrDefault("ar")
        // Copy the incoming configuration so that only the locale and layout direction change; any
        // failure to read the setting falls back to "ar".
        val cfg = Configuration(newBase.resources.configuration)
        cfg.setLocale(Locale(lang))
        cfg.setLayoutDirection(Locale(lang))
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
    }

    /** Single key interception point — works for keyboards and TV remotes alike. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The rest of an OK press whose hold opened the PIN pad is swallowed up to its release,
        // so its repeats and release don't also press the pad's focused key.
        if (trigger.holdFired && event.keyCode in HiddenSettingsTrigger.OK_KEYS) {
            if (event.action == KeyEvent.ACTION_UP) { trigger.okDownAt = -1L; trigger.holdFired = false }
            return true
        }
        // While the settings are open, every key, BACK included, goes to the normal dispatch so
        // the PIN pad and settings screen can use it.
        if (!settingsRequested.value) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    val code = event.keyCode
                    // The hidden settings open on:
                    //   • KEYCODE_MENU or KEYCODE_SETTINGS (first press, not repeats)
                    //   • any OK key held for the trigger's hold time
                    //   • the trigger's key sequence typed within its time window
                    if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS) {
                        if (event.repeatCount == 0) {
                            PlayerLog.i("hidden settings requested via remote")
                            settingsRequested.value = true
                            return true
                        }
                    } else if (code in HiddenSettingsTrigger.OK_KEYS) {
                        // Only the first down event of a press records its start; repeats keep
                        // that start so the held time keeps growing.
                        if (event.repeatCount == 0) {
                            trigger.okDownAt = event.downTime
                            trigger.holdFired = false
                        }
                        // okDownAt is -1 after release, so no stale start can fire; holdFired
                        // stops one long hold from firing again on every later repeat.
                        if (!trigger.holdFired && trigger.okDownAt >= 0 &&
                            event.eventTime - trigger.okDownAt >= trigger.holdMs
                        ) {
                            trigger.holdFired = true
                            PlayerLog.i("hidden settings requested via remote")
                            settingsRequested.value = true
                            return true
                        }
                    } else if (event.repeatCount <= 0) { // held keys never feed the sequence
                        // Sequence fallback: the last 8 presses, all inside the sequence window.
                        val seq = trigger.recent
                        // Each entry pairs the key code with its event time.
                        seq.addLast(code to event.eventTime)
                        while (seq.size > 8) seq.removeFirst()
                        // The window is measured from this press. With a 3000 ms window, eight
                        // presses from 0 to 3500 ms drop the first, leaving 7, so nothing matches.
                        while (seq.isNotEmpty() && event.eventTime - seq.first().second > trigger.sequenceWindowMs) seq.removeFirst()
                        if (seq.size == 8 &&
                            seq.map { it.first }.toIntArray().contentEquals(HiddenSettingsTrigger.SEQUENCE)
                        ) {
                            // Clear so that the same presses cannot match again on the next key.
                            seq.clear()
                            PlayerLog.i("hidden settings requested via remote")
                            settingsRequested.value = true
                            return true
                        }
                    }
                }
                KeyEvent.ACTION_UP -> {
                    if (event.keyCode in HiddenSettingsTrigger.OK_KEYS) {
                        // Releasing an OK key resets the hold, so the next press starts a fresh
                        // timer.
                        trigger.okDownAt = -1L
                        trigger.holdFired = false
                    }
                }
            }
            // The kiosk never finishes: swallow back while the settings are closed.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Screenshot of this window for proof uploads, as PNG at most 1280 px wide. Returns null when
     * the window has no size yet or drawing the view hierarchy fails.
     */
    // PixelCopy reads this window's on-screen pixels, including the SurfaceView video layer.
    // Before API 26, or when PixelCopy fails, the view hierarchy is drawn into the bitmap instead.
    private suspend fun capture(): ByteArray? {
        val view = window.decorView
        val sw = view.width; val sh = view.height
        // A window that is not laid out yet has zero size, and createBitmap rejects zero
        // dimensions.
        if (sw <= 0 || sh <= 0) return null
        val full = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        // Suspends until PixelCopy calls back on the main looper; a throwing request resumes with
        // false so the draw fallback runs.
        val ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && suspendCancellableCoroutine<Boolean> { cont ->
            try {
                PixelCopy.request(
                    window, full,
                    { cont.resume(it == PixelCopy.SUCCESS) },
                    Handler(Looper.getMainLooper())
                )
            } catch (_: Throwable) { cont.resume(false) }
        }
        // The view tree is drawn only when PixelCopy did not succeed.
        if (!ok && !runCatching { view.draw(Canvas(full)) }.isSuccess) return null
        val frame = if (sw > 1280) {                       // cap width without losing aspect
            // Integer math keeps the aspect ratio: 1920x1080 becomes 1280x720.
            val scaledHeight = (sh * 1280) / sw
            Bitmap.createScaledBitmap(full, 1280, scaledHeight, true)
        } else full
        return ByteArrayOutputStream().use { out ->
            frame.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The graph is started before the content and collectors below read its settings and
        // controller.
        val g = graph
        g.start()
        PlayerService.start(this)
        // Screen stays on by default; the screenOff collector clears and restores this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Draw into the display-cutout areas on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        hideSystemBars()

        // Lock task (kiosk pinning) only when we own the device — failure is logged, not fatal.
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(packageName)) {
            runCatching {
                // The package must be allowed for lock task before startLockTask can pin it as
                // device owner.
                dpm.setLockTaskPackages(ComponentName(this, AdminReceiver::class.java), arrayOf(packageName))
                startLockTask()
            }.onFailure { PlayerLog.w("lock task: ${it.message}") }
        }

        // One-time POST_NOTIFICATIONS request (Android 13+), guarded by a stored flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !g.settings.p.getBoolean("notif_perm_asked", false) &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is stored before asking, so a denial or a failed request never leads to
            // asking again.
            g.settings.p.edit().putBoolean("notif_perm_asked", true).apply()
            runCatching { requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 41) }
                .onFailure { PlayerLog.w("notification permission request failed: ${it.message}") }
        }

        setContent { PlayerRoot(g, settingsRequested) }

        lifecycleScope.launch {
            // The collectors run only while STARTED; they are cancelled on stop and relaunched on
            // the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    g.controller.orientation.collect { o ->
                        val target = when (o?.lowercase()) {
                            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                        // Assigning only on change avoids re-requesting the same orientation on
                        // every emission.
                        if (requestedOrientation != target) requestedOrientation = target
                    }
                }
                launch {
                    g.controller.screenOff.collect { off ->
                        // Drive the WINDOW (not Settings.System): dim to 0 when off,
                        // release back to the user/system brightness when on.
                        val lp = window.attributes
                        // BRIGHTNESS_OVERRIDE_NONE drops the window override instead of setting a
                        // level.
                        lp.screenBrightness = if (off) 0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        window.attributes = lp
                        if (off) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        else window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        // API 27+: this activity only turns the screen on while it is not off.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            runCatching { setTurnScreenOn(!off) }
                        }
                    }
                }
                // Alive stamp: while the activity is STARTED, store "now" every 30 s.
                launch {
                    while (true) {
                        // This loop is cancelled with the STARTED scope, so the stamp goes stale
                        // once the activity stops.
                        g.settings.p.edit().putLong("activity_alive_at", System.currentTimeMillis()).apply()
                        delay(30_000)
                    }
                }
            }
        }
    }

    override fun onPause() {
        // Detach the proof screenshotter attached in onResume so no capture outlives the
        // visible activity.
        if (graph.controller.screenshotter != null) {
            graph.controller.screenshotter = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Other windows may have shown the bars while this activity was paused.
        hideSystemBars()
        // Let the controller take proof screenshots while the activity is resumed.
        graph.controller.screenshotter = { capture() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }
}
