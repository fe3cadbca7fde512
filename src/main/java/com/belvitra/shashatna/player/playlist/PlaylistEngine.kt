package com.belvitra.shashatna.player.playlist

import com.belvitra.shashatna.player.api.model.Playlist
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.device.VideoCaps
import java.time.LocalDateTime

/**
 * Pure playlist-progression engine. No Android framework types; the caller supplies [isReady]
 * (true = that file's sha is cached, so the item can play).
 */
object PlaylistEngine {

    /**
     * The items eligible to play right now, in order: unknown kinds are dropped, [Items.validAt]
     * filters by the local date/day window, and items whose files are not yet cached are held back.
     *
     * [local] is the device's local time. Video items are dropped when [withVideo] is false or
     * when [VideoCaps] rejects the stream for [videoMaxVisiblePixels].
     */
    fun playable(
        playlist: Playlist?,
        local: LocalDateTime,
        isReady: (sha: String) -> Boolean,
        withVideo: Boolean = true,
        videoMaxVisiblePixels: Int = Int.MAX_VALUE,
    ): List<PlaylistItem> = playlist?.items.orEmpty().filter { item ->
        when (Items.kind(item)) {
            ItemKind.UNKNOWN -> false
            // Video must also pass withVideo and the pixel cap on top of the shared date and cache
            // checks.
            ItemKind.VIDEO -> withVideo &&
                VideoCaps.allowed(item.media?.width, item.media?.height, videoMaxVisiblePixels) &&
                Items.validAt(item, local) &&
                (!Items.needsFiles(item) || Items.files(item).let { fs -> fs.isNotEmpty() && fs.all { isReady(it.sha256) } })
            else -> Items.validAt(item, local) &&
                (!Items.needsFiles(item) || Items.files(item).let { fs -> fs.isNotEmpty() && fs.all { isReady(it.sha256) } })
        }
    }

    /**
     * The index of the item to play after the one carrying id [currentId], wrapping. With a single
     * item this is always 0; an unknown id also yields 0. Returns -1 for an empty list.
     */
    fun nextIndex(items: List<PlaylistItem>, currentId: String?): Int {
        if (items.isEmpty()) return -1
        val pos = items.indexOfFirst { it.id == currentId }
        // An id that is no longer in the list restarts at 0. Example: pos 2 of 3 → 0.
        return if (pos >= 0) (pos + 1) % items.size else 0
    }

    /** The item that follows [index] (wrapping); a single-item playlist yields itself.
     *  Null for an empty list or a negative index. */
    fun upcoming(items: List<PlaylistItem>, index: Int): PlaylistItem? =
        if (items.isEmpty() || index < 0) null else items[(index + 1) % items.size]
}
