/*
 * Keeps the screen id and token in memory; save sets both together, so a screen id can be stored
 * with a null token, and clear nulls both.
 */
package com.belvitra.shashatna.player.sync

class InMemoryTokenStore : TokenStore {
    override var screenId: String? = null
    override var token: String? = null

    override fun save(screenId: String, token: String?) {
        this.screenId = screenId
        this.token = token
    }

    override fun clear() {
        screenId = null
        token = null
    }
}
