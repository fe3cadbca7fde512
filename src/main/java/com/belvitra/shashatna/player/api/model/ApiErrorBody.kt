/*
 * Serializable error payload whose code may appear at top level or nested.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String? = null,
    val message: String? = null,
    val error: ApiErrorInner? = null,
) {
    /**
     * Prefers the nested error code and falls back to the top-level code when it is missing.
     */
    val effectiveCode: String? get() = error?.code ?: code
}
