package com.belvitra.shashatna.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.sync.AppState
import com.belvitra.shashatna.player.ui.settings.PinPad
import com.belvitra.shashatna.player.ui.settings.SettingsScreen

/**
 * The root surface: the starting message, the pairing screen, the playback screen or a waiting
 * state — with the hidden-settings PIN flow on top. Settings only open once the PIN is verified.
 */
@Composable
fun AppContent(g: Graph, settingsRequested: MutableState<Boolean>) {
    // Both collected states recompose this content whenever they change.
    val state by g.engine.state.collectAsState()
    val screenOff by g.controller.screenOff.collectAsState()

    // This uses plain remember, so a recreated activity asks for the PIN again; leaving the
    // settings also locks them.
    var unlocked by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Playback keeps running underneath the PIN dialog / settings overlay. The OFF state keeps
        // the screen black.
        when (val s = state) {
            AppState.Starting -> CenterMessage(stringResource(R.string.starting))
            is AppState.Pairing -> PairingScreen(g, s)
            is AppState.Paired -> {
                val manifest = s.manifest
                when {
                    // OFF overrides content: even with a manifest, only black is drawn.
                    screenOff -> Box(Modifier.fillMaxSize().background(Color.Black))
                    (manifest == null) -> CenterMessage(
                        stringResource(R.string.waiting_content),
                        stringResource(R.string.waiting_content_hint)
                    )
                    else -> PlaybackScreen(g, manifest.manifest)
                }
            }
        }

        // Invisible touch overlay; a long press requests the hidden settings.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // Later Box children draw on top, so this overlay sits above playback but below
                // the PIN pad and settings.
                detectTapGestures(onLongPress = { settingsRequested.value = true })
            }
        )

        // The PIN pad stays until the PIN is verified; cancelling clears the request without
        // unlocking.
        if (settingsRequested.value && !unlocked) {
            // A built-in default applies when no PIN has been stored.
            val expectedPin = g.settings.pin
            PinPad(
                expected = expectedPin,
                onDismiss = { settingsRequested.value = false },
                onOk = { unlocked = true }
            )
        }

        // Exiting re-locks, so the next request needs the PIN again.
        if (settingsRequested.value && unlocked) {
            SettingsScreen(g, onClose = {
                unlocked = false
                settingsRequested.value = false
            })
        }
    }
}
