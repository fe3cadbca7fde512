/*
 * Deserializes the reply that starts pairing, mapping its snake_case JSON keys onto Kotlin
 * properties.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing expires_in becomes 600 and a missing claim_url becomes null.
 */
@Serializable
data class PairStartResponse(
    @SerialName("pair_code") val pairCode: String,
    @SerialName("pair_id") val pairId: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    @SerialName("claim_url") val claimUrl: String? = null,
)
