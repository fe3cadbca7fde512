/*
 * Carries the decoded JSON reply to a pairing poll.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a reply missing any of these keys still decodes.
 */
@Serializable
data class PairPollResponse(
    val status: String? = null,
    @SerialName("expires_in") val expiresIn: Int? = null,
    @SerialName("screen_id") val screenId: String? = null,
    @SerialName("device_token") val deviceToken: String? = null,
)
