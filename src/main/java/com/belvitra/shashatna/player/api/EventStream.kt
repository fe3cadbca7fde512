package com.belvitra.shashatna.player.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.sse.EventSource

/**
 * Holds the long-lived push-event connection of the device.
 */
class EventStream(
    baseHttp: OkHttpClient,
    val api: DeviceApi,
) {
    /** A live stream needs no read timeout, so it gets a no-timeout clone. */
    val http: OkHttpClient = baseHttp.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    var source: EventSource? = null

    fun close() {
        // Cancelling then clearing makes close idempotent: a second call, or one before any
        // connection, does nothing.
        source?.cancel()
        source = null
    }
}
