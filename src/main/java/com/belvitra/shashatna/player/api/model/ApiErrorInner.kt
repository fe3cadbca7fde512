/*
 * Serializable nested error object; each field is null when absent from the payload.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorInner(
    val code: String? = null,
    val message: String? = null,
)
