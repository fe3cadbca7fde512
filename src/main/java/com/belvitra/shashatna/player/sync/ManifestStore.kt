package com.belvitra.shashatna.player.sync

/** Stores the last manifest. */
interface ManifestStore {
    /**
     * Null when no manifest is stored.
     */
    fun load(): StoredManifest?
    fun save(m: StoredManifest)
    /**
     * Discards the stored manifest so load has nothing to return.
     */
    fun clear()
}
