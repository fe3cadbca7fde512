package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single proof item.
 *
 * @property itemId Identifier of the item.
 * @property mediaId Identifier of the media, if any.
 * @property startedAt When the item started.
 * @property durationMs Duration in milliseconds.
 */
@Serializable
data class ProofItem(
    @SerialName("item_id")
    val itemId: String,
    @SerialName("media_id")
    val mediaId: String?,
    @SerialName("started_at")
    val startedAt: String,
    @SerialName("duration_ms")
    val durationMs: Long,
)
