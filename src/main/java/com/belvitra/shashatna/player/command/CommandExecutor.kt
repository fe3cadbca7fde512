/*
 * Runs remote commands against the player's shared Graph and turns each into an AckResult. Most
 * branches change shared state through the controller, engine, cache or posters, then call
 * PlayerApp.enqueue so the player's download work runs again. A screenshot is captured on the main
 * thread under a time limit and uploaded on the IO dispatcher, and it is acked OK only after that
 * upload returns. The companion offers a plain relaunch of the main activity.
 */
package com.belvitra.shashatna.player.command

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.PlayerApp
import com.belvitra.shashatna.player.api.DeviceApi.Companion.ensureOk
import com.belvitra.shashatna.player.service.AdminReceiver
import com.belvitra.shashatna.player.service.RestartActivity
import com.belvitra.shashatna.player.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

/**
 * Maps each Command to an AckResult. Restart and reboot are not performed here; they are returned
 * as the result's afterAck for the caller to run once the ack is sent.
 */
class CommandExecutor(val ctx: Context, val g: Graph) : CommandHandler {
    override suspend fun execute(command: Command): AckResult = when (command) {
        is Command.Reload -> {
            // trySend does not suspend, so if the trigger channel cannot take the value right now
            // it is dropped instead of holding up the command.
            g.engine.manifestTrigger.trySend(true)
            g.controller.reload()
            PlayerApp.enqueue(ctx)
            AckResult(AckStatus.OK, null, null)
        }
        is Command.RestartApp -> AckResult(AckStatus.OK, "restarting", {
            // RestartActivity runs in its own process: it kills this one and starts the player anew.
            ctx.startActivity(Intent(ctx, RestartActivity::class.java).putExtra("pid", Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        })
        is Command.Reboot -> {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // DevicePolicyManager.reboot is only allowed for the device owner, so other installs
            // get UNSUPPORTED and no deferred action.
            if (dpm.isDeviceOwnerApp(ctx.packageName)) {
                AckResult(AckStatus.OK, "rebooting", { dpm.reboot(ComponentName(ctx, AdminReceiver::class.java)) })
            } else AckResult(AckStatus.UNSUPPORTED, "not device owner")
        }
        is Command.Screenshot -> {
            val capture = g.controller.screenshotter
            // A null screenshotter fails at once, with no waiting.
            if (capture == null) AckResult(AckStatus.FAILED, "player not in foreground")
            else {
                // withTimeoutOrNull gives null after 15 000 ms. A null from capture itself also
                // gives null, and both become "capture failed".
                val png = withTimeoutOrNull(15_000) { withContext(Dispatchers.Main) { capture() } }
                if (png == null) AckResult(AckStatus.FAILED, "capture failed")
                else {
                    withContext(Dispatchers.IO) {
                        val api = g.api
                        val url = api.url("screenshot")
                        // The upload names its command, URL-encoded.
                        val query = "?command_id=" + URLEncoder.encode(command.id, "UTF-8")
                        val request = api.authed(url + query)
                            .post(png.toRequestBody("image/png".toMediaType()))
                            .build()
                        // use closes the response. An IOException from execute leaves this method
                        // as an exception, so no AckResult is returned.
                        api.http.newCall(request).execute().use { it.ensureOk(true) }
                    }
                    AckResult(AckStatus.OK, "${png.size} bytes", null, true)
                }
            }
        }
        is Command.SetVolume -> {
            g.controller.setVolume(command.volume)
            AckResult(AckStatus.OK, "volume=${command.volume}", null)
        }
        is Command.ScreenOff -> {
            g.controller.setScreenOff(true)
            AckResult(AckStatus.OK, null, null)
        }
        is Command.ScreenOn -> {
            g.controller.setScreenOff(false)
            AckResult(AckStatus.OK, null, null)
        }
        is Command.ClearCache -> {
            // Wipe the media cache and posters, then enqueue so content is downloaded again.
            withContext(Dispatchers.IO) {
                val cache = g.cache
                // Index rows go first, by sha256, then the files. A null from listFiles (missing
                // directory) skips the file delete.
                for (entry in cache.index.all()) {
                    cache.index.delete(entry.sha256)
                }
                cache.dir.listFiles()?.forEach { it.delete() }
                // An empty ready set means nothing counts as cached until it is downloaded again.
                cache.ready = emptySet()
                val posters = g.posters
                posters.dir.listFiles()?.forEach { it.delete() }
                posters.failed.clear()
            }
            // This runs after the IO block, back on the caller's dispatcher.
            g.controller.contentChanged()
            PlayerApp.enqueue(ctx)
            AckResult(AckStatus.OK, "cache cleared; re-downloading", null)
        }
        is Command.UpdateApp ->
            withContext(Dispatchers.IO) { g.ota.checkAndInstall() }
        is Command.Invalid -> AckResult(AckStatus.FAILED, "args.volume missing")
        is Command.Unknown -> AckResult(AckStatus.UNSUPPORTED, "unknown command ${command.type}")
    }

    companion object {
        /** Brings the player's activity up on a task of its own (the watchdog's relaunch). */
        fun launchMain(ctx: Context) {
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and any
            // activities above it are finished.
            ctx.startActivity(Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}
