/*
 * Holds two LayoutVideo lanes for one zone, plus a flag saying whether to crossfade.
 */
package com.belvitra.shashatna.player.ui

import android.content.Context
import com.belvitra.shashatna.player.device.DeviceClass

/**
 * Two [LayoutVideo] lanes for one video zone.
 */
class ZoneVideo(ctx: Context, deviceClass: DeviceClass, maxHeight: Int, val crossfade: Boolean) {
    /**
     * Both lanes get the same context, device class and height limit.
     */
    val lanes = arrayOf(LayoutVideo(ctx, deviceClass, maxHeight), LayoutVideo(ctx, deviceClass, maxHeight))
}
