package com.belvitra.shashatna.player.api

import com.belvitra.shashatna.player.api.model.CommandDto
import com.belvitra.shashatna.player.api.model.deviceJson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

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

    /**
     * Connects to the `events` stream; [listener] gets [PushEvent.Connected] on open, the server's
     * `manifest_changed` and `command` events, and one [PushEvent.Closed] at the end (revoked on 401).
     */
    fun open(listener: (PushEvent) -> Unit) {
        close()
        val request = api.authed(api.url("events")).header("Accept", "text/event-stream").build()
        source = EventSources.createFactory(http).newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) = listener(PushEvent.Connected)

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                when (type) {
                    "manifest_changed" -> listener(PushEvent.ManifestChanged)
                    "command" -> runCatching { deviceJson.decodeFromString(CommandDto.serializer(), data) }
                        .onSuccess { listener(PushEvent.Command(it)) }
                }
            }

            override fun onClosed(eventSource: EventSource) = listener(PushEvent.Closed(false, "closed by server"))

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) =
                listener(PushEvent.Closed(response?.code == 401, t?.message ?: response?.let { "HTTP ${it.code}" }))
        })
    }

    fun close() {
        // Cancelling then clearing makes close idempotent: a second call, or one before any
        // connection, does nothing.
        source?.cancel()
        source = null
    }
}
