package com.belvitra.shashatna.player.api

import com.belvitra.shashatna.player.api.model.CommandDto

/**
 * A state change announced by the control plane over the device push channel.
 */
sealed interface PushEvent {
    /** A command addressed to this device. */
    data class Command(val command: CommandDto) : PushEvent

    /** The assigned manifest changed. */
    data object ManifestChanged : PushEvent

    /** The stream is live. */
    data object Connected : PushEvent

    /**
     * The stream closed. [reason] is the server's close reason; [revoked] tells
     * whether the device was revoked.
     */
    data class Closed(val revoked: Boolean, val reason: String?) : PushEvent
}
