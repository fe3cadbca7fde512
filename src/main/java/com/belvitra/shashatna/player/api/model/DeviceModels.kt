package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.json.Json

/** Shared [Json] configuration for all device-facing DTOs. */
val deviceJson = Json {
    ignoreUnknownKeys = true
    // Null properties are omitted from encoded JSON rather than written as null.
    explicitNulls = false
    // fall back to default values for nulls and unknown enum values
    coerceInputValues = true
    encodeDefaults = true
    isLenient = true
}
