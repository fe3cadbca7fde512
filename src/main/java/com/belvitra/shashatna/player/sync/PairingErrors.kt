package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.ApiException

/**
 * Classification of pairing failures: a 4xx refusal (other than 429) carrying an
 * error code outside [NOT_ACCOUNT] counts as an account refusal.
 */
object PairingErrors {
    val NOT_ACCOUNT = setOf(
        "RATE_LIMITED", "VALIDATION_ERROR", "NOT_FOUND", "PAIR_EXPIRED", "PAIR_CONSUMED",
        "PAYLOAD_TOO_LARGE", "UNSUPPORTED_MEDIA", "INTERNAL", "CSRF_FAILED",
    )

    /** True when [e] is a 4xx API refusal (except 429) whose error code is not in [NOT_ACCOUNT]. */
    fun isAccountRefusal(e: Exception): Boolean {
        if (e !is ApiException) return false
        val code = e.errorCode ?: return false
        // A missing or blank code, 429, and any status outside 4xx never count as account
        // refusals.
        return if (code.isNotBlank() && e.httpCode in 400..499 && e.httpCode != 429) {
            // Codes are uppercased first, so the match ignores case.
            code.uppercase() !in NOT_ACCOUNT
        } else {
            false
        }
    }
}
