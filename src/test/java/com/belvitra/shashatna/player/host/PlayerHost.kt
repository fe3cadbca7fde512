/*
 * Runs the whole player inside Robolectric as a real-time host. It can point the settings at a
 * server, fakes free storage and a validated Ethernet connection, starts MainActivity, and then
 * advances the main looper in step with the wall clock for a set number of seconds. Log lines
 * recorded before the loop are printed first and later ones go through a chained sink. The window
 * is drawn into one bitmap periodically and once more at the end, and that bitmap is written out
 * as a PNG.
 */
package com.belvitra.shashatna.player.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The player's host here (scripts/start): PlayerApp and MainActivity as the manifest declares them,
 * the main looper advanced in real time, PlayerLog printed, a PNG of the window at the end.
 * Properties: player.server, player.seconds, player.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerHost {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Without the property, the stored server URL is left as it is.
        System.getProperty("player.server")?.let {
            app.getSharedPreferences("settings", 0).edit().putString("server_url", it).commit()
        }
        // The device: free storage, and a validated internet connection for WorkManager's constraint.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Holds the shared list's lock while printing the lines logged during startup, before the
        // sink below is installed.
        synchronized(PlayerLog.lines) { PlayerLog.lines.forEach(::println) }
        val previous = PlayerLog.sink
        // Chains to any earlier sink, so it still receives every line.
        PlayerLog.sink = { level, line -> println(line); previous?.invoke(level, line) }
        // Defaults to 30 seconds; for example, player.seconds=5 ends the loop after 5000 ms.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("player.seconds") ?: "30").toLong()
        val view = activity.window.decorView
        // Sized from the decor view, which setup has already laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Sleeping 50 ms of wall time and then advancing the looper by 50 ms keeps delayed
            // main-thread work running on real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The display: a frame drawn every 100 ms (Robolectric runs no traversal here by itself,
            // and the zones are composed in the layout pass).
            if (System.currentTimeMillis() / 100 % 2 == 0L) view.draw(Canvas(bitmap))
        }
        // A final frame, so the PNG shows the last state whichever 100 ms slot the loop ended in.
        view.draw(Canvas(bitmap))
        File(System.getProperty("player.png") ?: "target/player.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
