/*
 * Holds one StoredManifest in memory; save overwrites it, clear resets it, and load returns null
 * when empty.
 */
package com.belvitra.shashatna.player.sync

class InMemoryManifestStore : ManifestStore {
    private var m: StoredManifest? = null
    override fun load(): StoredManifest? = m
    override fun save(m: StoredManifest) { this.m = m }
    override fun clear() { m = null }
}
