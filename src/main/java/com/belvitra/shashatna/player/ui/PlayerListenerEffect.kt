package com.belvitra.shashatna.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Detaches the player listener and gives back the video claim on dispose.
internal class PlayerListenerEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val video: LayoutVideo,
    private val token: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, so no callbacks arrive after the claim is given back.
        player.removeListener(listener)
        video.releaseClaim(token)
    }
}
