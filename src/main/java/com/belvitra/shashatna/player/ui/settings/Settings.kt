/*
 * Settings UI for the player: a digit-only PIN keypad overlay, the settings screen, and two
 * helpers it calls. SettingsScreen keeps its own Compose state for edits and writes to g.settings
 * only when a button is pressed; some of those buttons then also call g.engine or g.controller
 * (repair, manifest request, reload). The network test runs the blocking networkTest helper on
 * Dispatchers.IO and shows its text report, and toggleHome flips the enabled state of a launcher
 * alias component through PackageManager. PinPad compares typed digits with the expected string
 * and calls onOk only on an exact match.
 */
package com.belvitra.shashatna.player.ui.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.belvitra.shashatna.player.BuildConfig
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.sync.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.URI
import okhttp3.Request

/** Overlay PIN keypad, driven by the D-pad and number keys. */
@Composable
fun PinPad(expected: String, onDismiss: () -> Unit, onOk: () -> Unit) {
    // pin holds the typed digits (at most 8, enforced by press); wrong shows the error line until
    // the next digit is pressed.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Attached only to the "1" button, so D-pad focus starts inside the keypad; runCatching
    // swallows the exception requestFocus throws if the requester is not yet attached.
    val first = remember { FocusRequester() }
    BackHandler { onDismiss() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    // A ninth digit is silently ignored, and any new digit hides the wrong-PIN message.
    fun press(d: String) { if (pin.length < 8) { pin += d; wrong = false } }
    // An exact string comparison; on a mismatch the entry is cleared so the next attempt starts
    // empty.
    fun submit() {
        if (pin == expected) onOk()
        else { wrong = true; pin = ""; PlayerLog.w("wrong settings PIN") }
    }

    Box(
        Modifier.fillMaxSize().background(Color(0xE6000000))
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown reaches here, so each physical press adds one digit rather than
                // two. The digit keycodes are contiguous, so KEYCODE_7 minus KEYCODE_0 gives 7,
                // and the numpad range works the same way. Returning true consumes the key;
                // returning false lets D-pad and centre keys reach the focused TvButton.
                val c = e.nativeKeyEvent.keyCode
                when {
                    c in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { press((c - KeyEvent.KEYCODE_0).toString()); true }
                    c in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> { press((c - KeyEvent.KEYCODE_NUMPAD_0).toString()); true }
                    c == KeyEvent.KEYCODE_DEL -> { pin = pin.dropLast(1); true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.pin_title), color = Color.White, fontSize = 28.sp)
            // With no digits a dash placeholder shows; otherwise one dot per digit, e.g. 5 digits
            // give five dots.
            Text(text = if (pin.isEmpty()) "— — — —" else "●".repeat(pin.length), color = Color.White, fontSize = 34.sp)
            if (wrong) Text(stringResource(R.string.pin_wrong), color = Color(0xFFFF8A80), fontSize = 18.sp)
            // Keypad keeps left-to-right order even in RTL locales
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { d ->
                                TvButton(d, { press(d) }, Modifier.width(88.dp), requester = if (d == "1") first else null)
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The backspace button and the DEL key both drop the last digit; on an
                        // empty pin nothing changes.
                        TvButton("⌫", { pin = pin.dropLast(1) }, Modifier.width(88.dp))
                        TvButton("0", { press("0") }, Modifier.width(88.dp))
                        TvButton(stringResource(R.string.ok), { submit() }, Modifier.width(88.dp), selected = true)
                    }
                    // Cancel behaves the same as the back key: both call onDismiss.
                    TvButton(stringResource(R.string.cancel), onDismiss)
                }
            }
        }
    }
}

/**
 * Full-screen settings panel; closing goes through onClose from the Close button, the back key, or
 * a confirmed repair.
 */
@Composable
fun SettingsScreen(g: Graph, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from stored settings; edits stay local until Save is pressed.
    var url by remember { mutableStateOf(g.settings.serverUrl) }
    var pinInput by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var confirmRepair by remember { mutableStateOf(false) }
    var showLogs by remember { mutableStateOf(false) }
    // savedText is resolved here because stringResource works only during composition; the Save
    // lambdas use the captured string.
    var saved by remember { mutableStateOf<String?>(null) }
    val savedText = stringResource(R.string.saved)
    val closeFocus = remember { FocusRequester() }
    // A local mirror so the 4K button label changes as soon as it is toggled.
    var allow4k by remember { mutableStateOf(g.settings.allow4k) }
    BackHandler { onClose() }
    LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }

    Column(
        Modifier.fillMaxSize().background(Color(0xF0101418)).padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.settings_title), color = Color.White, fontSize = 28.sp)
            TvButton(stringResource(R.string.close), onClose, requester = closeFocus, selected = true)
        }
        // Backstage info
        val m = (g.engine.state.value as? AppState.Paired)?.manifest
        Text(
            "${stringResource(R.string.version)}: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})  •  " +
            "${stringResource(R.string.screen_id)}: ${g.tokens.screenId ?: "-"}  •  " +
            "${stringResource(R.string.manifest_version)}: ${m?.version ?: "-"}  •  " +
            "SSE: ${if (g.engine.sseConnected) "✓" else "✗"}  •  IP: ${g.deviceInfo.localIp() ?: "-"}" +
            if (g.deviceInfo.isDeviceOwner()) "  •  device owner" else "",
            color = Color(0xFFB0BEC5), fontSize = 14.sp
        )
        // Server URL
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Input is trimmed on every change, so leading or trailing spaces never reach the
            // field.
            OutlinedTextField(
                value = url, onValueChange = { url = it.trim() }, singleLine = true, modifier = Modifier.weight(1f),
                label = { Text("Server URL") }
            )
            TvButton(stringResource(R.string.save), {
                // Only the scheme prefix is checked; anything else shows "URL?" and nothing is
                // stored. A saved URL also triggers an engine repair.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    g.settings.serverUrl = url; saved = savedText
                    g.engine.requestRepair()
                } else saved = "URL?"
            })
        }
        // PIN + language
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keeps digits only and the first 8, matching the 8-digit cap in PinPad.
            OutlinedTextField(
                value = pinInput, onValueChange = { v -> pinInput = v.filter { it.isDigit() }.take(8) },
                singleLine = true, modifier = Modifier.width(240.dp),
                label = { Text("PIN") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            TvButton(stringResource(R.string.save), {
                // A PIN shorter than 4 digits is ignored without a message, and the field keeps
                // its text.
                if (pinInput.length >= 4) { g.settings.pin = pinInput; pinInput = ""; saved = savedText }
            })
            Spacer(Modifier.width(24.dp))
            TvButton(stringResource(R.string.toggle_language), {
                // Flips between "ar" and "en"; any other stored value becomes "ar". The activity
                // is recreated only when the context is an Activity.
                g.settings.language = if (g.settings.language == "ar") "en" else "ar"
                (ctx as? Activity)?.recreate()
            })
            TvButton(stringResource(if (allow4k) R.string.allow_4k_on else R.string.allow_4k_off), {
                // Local state flips first, then the setting is stored, then the controller
                // reloads.
                allow4k = !allow4k; g.settings.allow4k = allow4k
                g.controller.reload()
            })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TvButton(stringResource(R.string.network_test), {
                // status shows an ellipsis at once; DNS and HTTP block, so they run on IO, and the
                // report replaces status afterwards. The scope is cancelled when this screen
                // leaves composition.
                status = "…"; scope.launch { status = withContext(Dispatchers.IO) { networkTest(g) } }
            })
            TvButton(stringResource(R.string.logs), { showLogs = !showLogs })
            TvButton(stringResource(R.string.reload), { g.engine.requestManifest(true); g.controller.reload() })
            TvButton(stringResource(R.string.toggle_home), { toggleHome(ctx) })
            TvButton(stringResource(R.string.system_settings), {
                // NEW_TASK is added because ctx may not be an Activity; runCatching ignores a
                // launch failure.
                runCatching { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            })
            TvButton(stringResource(R.string.repair), { confirmRepair = true })
        }
        saved?.let { Text(it, color = Color(0xFFA5D6A7)) }
        status?.let { Text(it, color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace) }
        if (showLogs) {
            // The snapshot is taken when the log panel opens: the last 150 lines, newest first.
            // Hiding and showing it again takes a fresh snapshot.
            val lines = remember { PlayerLog.snapshot().takeLast(150).reversed() }
            Column(
                Modifier.fillMaxWidth().background(Color.Black).padding(8.dp),
                verticalArrangement = Arrangement.Top
            ) {
                lines.forEach { Text(it, color = Color(0xFFCFD8DC), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            }
        }
    }
    // Drawn after the Column, so it covers the screen. The requester named yes sits on Cancel, so
    // focus starts there. There is no separate back handler, so back closes the whole screen.
    if (confirmRepair) {
        val yes = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { yes.requestFocus() } }
        Box(Modifier.fillMaxSize().background(Color(0xE6000000)), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.repair_confirm), color = Color.White, fontSize = 22.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    TvButton(stringResource(R.string.cancel), { confirmRepair = false }, requester = yes)
                    TvButton(stringResource(R.string.repair), {
                        // The flag is cleared before the engine call, then the screen closes.
                        confirmRepair = false
                        g.engine.requestRepair()
                        onClose()
                    }, selected = true)
                }
            }
        }
    }
}

/**
 * Builds a text report line by line; each network step is wrapped in runCatching, so a failure is
 * written as "FAILED message" instead of being thrown. Timings divide nanoTime deltas by 1_000_000
 * with integer division, e.g. 2_700_000 ns gives 2 ms.
 */
private fun networkTest(g: Graph): String {
    val sb = StringBuilder()
    sb.appendLine("server: ${g.settings.serverUrl}")
    sb.appendLine("network: ${g.deviceInfo.network()}, ip: ${g.deviceInfo.localIp()}")
    // If the URL cannot be parsed or has no host, the report ends with "bad URL" and the DNS, HTTP
    // and cache lines are skipped.
    val host = runCatching { URI(g.settings.serverUrl).host }.getOrNull() ?: return sb.append("bad URL").toString()
    var t = System.nanoTime()
    // Every resolved address is joined with the default ", " separator.
    val dns = runCatching { InetAddress.getAllByName(host).joinToString { it.hostAddress ?: "?" } }
    sb.appendLine("DNS $host: ${dns.getOrElse { "FAILED ${it.message}" }} (${(System.nanoTime() - t) / 1_000_000} ms)")
    t = System.nanoTime()
    val ok = runCatching {
        // A missing token sends "Bearer -". Any HTTP status, e.g. 401, is reported as a result and
        // not as a failure; use closes the response.
        val req = Request.Builder().url(g.api.url("manifest"))
            .header("Authorization", "Bearer ${g.tokens.token ?: "-"}").build()
        g.http.newCall(req).execute().use { "HTTP ${it.code}" }
    }
    sb.appendLine("GET manifest: ${ok.getOrElse { "FAILED ${it.message}" }} (${(System.nanoTime() - t) / 1_000_000} ms)")
    // Integer division by 1048576 reports whole MiB; if cachedBytes fails, the report shows 0.
    sb.append("cache: ${runCatching { g.cache.cachedBytes() / 1048576 }.getOrDefault(0L)} MiB, free ${g.deviceInfo.storageFreeMb()} MiB")
    return sb.toString()
}

private fun toggleHome(ctx: Context) {
    val alias = ComponentName(ctx, "com.belvitra.shashatna.player.ui.HomeAlias")
    val pm = ctx.packageManager
    // Only an explicit ENABLED state counts as enabled, so the default state is treated as
    // disabled and the first toggle enables the alias. DONT_KILL_APP keeps the running process
    // alive.
    val enabled = pm.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    pm.setComponentEnabledSetting(alias,
        if (enabled) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP)
    PlayerLog.i("home alias ${if (enabled) "disabled" else "enabled"}")
}
