package com.belvitra.shashatna.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

// Disposable effect that hands the layout's video player to a zone and gives the claim back on dispose.
internal class PlaybackEffectLambda(
    private val video: LayoutVideo,
    private val zone: String,
    private val player: ExoPlayer,
    private val index: State<Int>,
    private val token: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = with(scope) {
        // The claim is taken before playback is requested, so the zone holds the player first.
        video.claim(zone, player)
        index.value
        player.playWhenReady = true
        // On dispose, playback is paused before the claim with this token is given back.
        onDispose {
            player.pause()
            video.releaseClaim(token)
        }
    }
}
