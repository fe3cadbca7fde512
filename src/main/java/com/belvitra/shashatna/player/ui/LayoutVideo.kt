/*
 * Tokens from claim order the callers: start and releaseListener act only for the newest token,
 * while each listener filters events by the current item's sha. A caller whose claim is stale
 * therefore neither drives nor hears the player. claim and preloadNext trim the queue so it stays
 * short.
 */
package com.belvitra.shashatna.player.ui

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.belvitra.shashatna.player.device.DeviceClass
import com.belvitra.shashatna.player.device.VideoCaps
import java.io.File

/**
 * The one ExoPlayer of a layout. Media items carry the file's sha as their id. The newest claim
 * owns the player; the next video is queued behind the current one so it buffers ahead, and the
 * player pauses at the end of each item instead of running into the next.
 */
class LayoutVideo(ctx: Context, deviceClass: DeviceClass, private val maxHeight: Int) {
    /**
     * For low-RAM devices, buffering keeps at least 5 s and at most 15 s. Playback starts after 1
     * s, or after 2 s following a rebuffer.
     */
    val player: ExoPlayer = ExoPlayer.Builder(ctx).apply {
        // Low-RAM boxes keep a shorter buffer.
        if (deviceClass.lowRam) setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(5_000, 15_000, 1_000, 2_000).build())
    }.build().apply { pauseAtEndOfMediaItems = true }

    /**
     * The claim counter. claim pre-increments it, so the first token is 1 and every older token is
     * stale.
     */
    private var owner = 0

    private fun item(sha: String, file: File) =
        MediaItem.Builder().setMediaId(sha).setUri(Uri.fromFile(file)).build()

    /** Makes [sha] the current item (the queued one when it was preloaded) and returns the token
     *  that owns the player until the next claim. */
    fun claim(sha: String, file: File): Int {
        val queued = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == sha }
        when {
            // If the item is not queued, the whole queue is replaced by this item and prepared,
            // dropping any preload.
            queued == null -> { player.setMediaItem(item(sha, file)); player.prepare() }
            // Example: with queue [A, B] and A current, claiming B seeks to index 1 and removes
            // index 0, leaving [B]. Claiming the current item changes nothing.
            queued != player.currentMediaItemIndex -> {
                player.seekToDefaultPosition(queued)
                // Items played before it go, so the queue never grows.
                player.removeMediaItems(0, queued)
            }
        }
        return ++owner
    }

    /** Calls [onEnded] when [sha] plays out, [onTooLarge] when its frames exceed the decode cap. */
    fun listener(sha: String, onEnded: () -> Unit, onTooLarge: (Float, Float) -> Unit) = object : Player.Listener {
        // Events about another item are ignored, so older listeners stay quiet once a new item is
        // current.
        fun mine() = player.currentMediaItem?.mediaId == sha

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED && mine()) onEnded()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // With pauseAtEndOfMediaItems, an item that is not the last one ends with this pause
            // rather than STATE_ENDED.
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && mine()) onEnded()
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            // Display width is the stored width times the pixel aspect ratio, e.g. 1440 × 4/3 =
            // 1920.
            val w = size.width * size.pixelWidthHeightRatio
            if (mine() && !VideoCaps.allowed(w.toInt(), size.height, maxHeight)) onTooLarge(w, size.height.toFloat())
        }
    }

    /** Drops [listener]; the owner giving back its claim pauses the player. */
    fun releaseListener(token: Int, listener: Player.Listener) {
        player.removeListener(listener)
        // A stale token removes its listener but leaves playback to the newer owner.
        if (token == owner) player.pause()
    }

    /** Plays the owner's item from its start. */
    fun start(token: Int) {
        if (token != owner) return
        // An idle player, whether never prepared or stopped by an error, is prepared first.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (player.currentPosition > 0) player.seekTo(0)
        player.play()
    }

    /** Queues [sha] right behind the current item, replacing whatever was queued. */
    fun preloadNext(sha: String, file: File) {
        val next = player.currentMediaItemIndex + 1
        if (next < player.mediaItemCount) {
            // If the same sha is already queued, it stays and keeps its buffered data.
            if (player.getMediaItemAt(next).mediaId == sha) return
            player.removeMediaItems(next, player.mediaItemCount)
        }
        player.addMediaItem(item(sha, file))
    }

    fun release() = player.release()
}
