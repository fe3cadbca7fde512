package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

/** Acknowledgement of a command, with its status and an optional detail. */
@Serializable
data class CommandAck(
    val status: String,
    val detail: String? = null,
)
