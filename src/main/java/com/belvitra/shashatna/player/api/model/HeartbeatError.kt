/*
 * Serializable error record; decoding requires message, while omitted at or detail become null.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatError(
    val at: String? = null,
    val message: String,
    val detail: String? = null,
)
