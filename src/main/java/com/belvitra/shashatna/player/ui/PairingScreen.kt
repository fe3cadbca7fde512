/*
 * A Composable that draws the pairing state from top to bottom. It recomposes once a second
 * through now, so the countdown moves.
 */
package com.belvitra.shashatna.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.sync.AppState
import kotlinx.coroutines.delay

/**
 * What [AppState.Pairing] holds: the code to claim, the claim URL, the time left, the soft error
 * while the server can't be reached, or the account refusal.
 */
@Composable
fun PairingScreen(g: Graph, state: AppState.Pairing) {
    // Held in Compose state, so each write recomposes the countdown.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on expiresAtMs, so a new code restarts the ticker; leaving composition cancels the
    // loop.
    LaunchedEffect(state.expiresAtMs) {
        while (true) { now = System.currentTimeMillis(); delay(1_000) }
    }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.app_name), color = Brand, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.pairing_title), color = Color.White, fontSize = 26.sp)
        // The refusal line is added on top; the code block below still shows if a code exists.
        if (state.suspended) {
            Text(stringResource(R.string.pairing_suspended), color = Color(0xFFFF8A80), fontSize = 22.sp)
        }
        val code = state.code
        // With no code, the hint, code, URL and countdown are all left out.
        if (code != null) {
            Text(stringResource(R.string.pairing_hint), color = Color(0xFFB0B0B0), fontSize = 20.sp)
            Text(code, color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Bold, letterSpacing = 12.sp)
            state.claimUrl?.let { Text(it, color = Color(0xFFB0B0B0), fontSize = 18.sp) }
            // Whole seconds left, floored and never below 0. For example, 125_400 ms left gives
            // 125, which the next line shows as 2 and 5.
            val left = ((state.expiresAtMs - now) / 1000).coerceAtLeast(0)
            Text(stringResource(R.string.pairing_expires, left / 60, left % 60), color = Color(0xFFB0B0B0), fontSize = 18.sp)
        }
        // The error shows whether or not there is a code.
        state.error?.let { Text(it, color = Color(0xFFFFCC80), fontSize = 18.sp) }
        // Shown in every state, below everything else.
        Text(g.settings.serverUrl, color = Color(0xFF707070), fontSize = 14.sp)
    }
}
