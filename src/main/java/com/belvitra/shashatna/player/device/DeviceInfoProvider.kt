/*
 * Each query reads the system afresh on every call, and no state is kept, so calls can come in any
 * order; the address and storage lookups return null and 0 on failure instead of throwing.
 */
package com.belvitra.shashatna.player.device

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Read-only device information: local address, network kind, display
 * resolution, free storage and device-owner state.
 */
class DeviceInfoProvider(
    val ctx: Context,
) {
    /**
     * Returns the first non-loopback IPv4 address on any up, non-loopback interface, in
     * enumeration order; no match or any exception gives null.
     */
    fun localIp(): String? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull()

    fun network(): NetKind {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return NetKind.NONE
        // Checks run in order Wi-Fi, Ethernet, cellular, so a network with several transports is
        // named by the first match.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)      -> NetKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)  -> NetKind.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)  -> NetKind.CELLULAR
            else -> NetKind.OTHER
        }
    }

    fun resolution(): String {
        @Suppress("DEPRECATION")
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    fun storageFreeMb(): Long = runCatching {
        // Integer division floors, so 1,572,863 free bytes reports 1; an error also yields 0.
        StatFs(ctx.filesDir.absolutePath).availableBytes / (1024 * 1024)
    }.getOrDefault(0L)

    fun isDeviceOwner(): Boolean {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(ctx.packageName)
    }
}
