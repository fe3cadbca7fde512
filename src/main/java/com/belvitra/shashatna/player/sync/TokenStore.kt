package com.belvitra.shashatna.player.sync

/**
 * Persists the bearer token and screen id across restarts.
 */
interface TokenStore {
    /**
     * Both may be null, but save needs a screen id while the token stays nullable.
     */
    val screenId: String?
    val token: String?

    fun save(screenId: String, token: String?)

    fun clear()
}
