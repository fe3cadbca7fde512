/*
 * Picks a decode height ceiling from the setting or the manifest, then checks frame sizes against
 * it by short and long side.
 */
package com.belvitra.shashatna.player.device

/** Effective video decode ceiling. */
object VideoCaps {
    const val FHD_W = 1920
    const val FHD_H = 1080

    /** 2160 = 4K allowed, 1080 = FHD-capped. */
    fun maxHeight(allow4kSetting: Boolean, manifestMaxHeight: Int?): Int =
        if (allow4kSetting || (manifestMaxHeight ?: 0) >= 2160) 2160 else FHD_H

    fun allowed(width: Int?, height: Int?, maxHeight: Int): Boolean {
        if (width == null || height == null || width <= 0 || height <= 0) return true // unknown size
        val (short, long) = minOf(width, height) to maxOf(width, height)
        val longCap = if (maxHeight >= 2160) 3840 else FHD_W
        // For example, 1080x1920 portrait under a 1080 ceiling passes: short side 1080, long side
        // 1920.
        return short <= maxHeight && long <= longCap // orientation-agnostic
    }
}
