/*
 * Models the player's top-level state as one of three cases: starting up, pairing with a code, or
 * paired.
 */
package com.belvitra.shashatna.player.sync

sealed interface AppState {
    data object Starting : AppState
    data class Pairing(
        val code: String?,
        val claimUrl: String?,
        val expiresAtMs: Long,
        val error: String? = null,
        val suspended: Boolean = false,
    ) : AppState

    data class Paired(
        val manifest: StoredManifest?,
        val online: Boolean,
    ) : AppState
}
