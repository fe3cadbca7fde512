package com.belvitra.shashatna.player.ui

import androidx.compose.runtime.DisposableEffectResult

// Releases the layout's video when the effect leaves the composition.
internal class VideoReleaseEffect(private val video: LayoutVideo) : DisposableEffectResult {
    /**
     * This releases the whole video, not a single claim.
     */
    override fun dispose() {
        video.release()
    }
}
