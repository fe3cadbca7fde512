package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// A command; args is a free-form JsonObject whose shape depends on type.

@Serializable
data class CommandDto(
    val id: String,
    val type: String,
    val args: JsonObject? = null,
)
