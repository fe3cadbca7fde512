/*
 * Builds the player's top-level Compose screens. PlayerRoot applies a dark Material theme over a
 * black full-screen box, hands the graph and the settings flag to AppContent, and sets that flag
 * to true on a long press anywhere on the screen. CenterMessage lays out a centred app-name
 * heading over a title and an optional subtitle. EmergencyView fills the screen with an emergency
 * message in colours read from the emergency itself.
 */
package com.belvitra.shashatna.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.api.model.Emergency
import com.belvitra.shashatna.player.ui.widgets.parseColor

/** Brand accent colour. */
val Brand = Color(0xFF0E7C86)

/**
 * This composable only ever sets settingsRequested to true and never back to false.
 */
@Composable
fun PlayerRoot(
    graph: Graph,
    settingsRequested: MutableState<Boolean>,
) {
    // Only primary and secondary are overridden; every other colour role keeps the darkColorScheme
    // default.
    val darkScheme = darkColorScheme(
        primary = Brand,
        secondary = Color(0xFFF2A541),
    )
    MaterialTheme(colorScheme = darkScheme) {
        // The Unit key keeps the tap detector running across recompositions instead of restarting
        // it each time.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // A long press opens the settings screen.
                    detectTapGestures(
                        onLongPress = { settingsRequested.value = true },
                    )
                },
        ) {
            // AppContent gets the same MutableState, so a long press caught here is visible to it.
            AppContent(graph, settingsRequested)
        }
    }
}

/**
 * The app name heading is always drawn, whatever the title.
 */
@Composable
fun CenterMessage(
    title: String,
    subtitle: String? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = Brand,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = title,
            color = Color.White,
            fontSize = 26.sp,
            textAlign = TextAlign.Center,
        )
        // A null subtitle drops both the spacer and the text, so no gap is left. An empty string
        // still adds them.
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                color = Color(0xFFB0B0B0),
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Full-screen emergency message; the title is shown only when it is not blank. */
@Composable
fun EmergencyView(emergency: Emergency) {
    // Each colour comes from the emergency's effective field, with a fixed default passed to
    // parseColor as its second argument.
    val background = parseColor(emergency.effectiveBackground, Color(0xFFB91C1C))
    val textColor = parseColor(emergency.effectiveColor, Color.White)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Copying the title into a local lets the null check smart-cast it to a non-null String
        // for Text.
        val title = emergency.title
        if (!title.isNullOrBlank()) {
            Text(
                text = title,
                color = textColor,
                fontSize = 64.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The spacer sits inside the check, so a message with no title has no gap above it.
            Spacer(Modifier.height(24.dp))
        }
        // The body text is always shown. A 60sp line height on 44sp type keeps wrapped lines
        // apart.
        Text(
            text = emergency.text,
            color = textColor,
            fontSize = 44.sp,
            textAlign = TextAlign.Center,
            lineHeight = 60.sp,
        )
    }
}
