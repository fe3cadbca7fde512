package com.belvitra.shashatna.player

import android.content.Context
import com.belvitra.shashatna.player.device.DeviceClass

val Context.graph: Graph get() = (applicationContext as PlayerApp).graph

/** Phân loại thiết bị theo tổng RAM (MB) và cờ low-RAM của hệ thống. */
fun detectDeviceClass(ctx: android.content.Context): DeviceClass {
    val am = ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE)
        as android.app.ActivityManager
    val info = android.app.ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    // totalMem is in bytes; integer division truncates to whole MB, so 3,221,225,472 bytes gives
    // 3072.
    return DeviceClass(ramMb = info.totalMem / (1024 * 1024), isLowRam = am.isLowRamDevice)
}

fun Context.getGraph(): Graph = graph
