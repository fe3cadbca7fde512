package com.belvitra.shashatna.player.data.db

import com.belvitra.shashatna.player.sync.ManifestStore
import com.belvitra.shashatna.player.sync.StoredManifest

/**
 * Persists the manifest across restarts. Load is memoized, and clear() drops
 * both the stored row and the memo. The three hold one lock, so a load never memoizes a row
 * that a save or clear has just replaced.
 */
class RoomManifestStore(private val dao: PlayerDao) : ManifestStore {
    /**
     * Volatile so a save or clear on one thread is seen by loads on others.
     */
    @Volatile private var memo: StoredManifest? = null

    @Synchronized override fun load(): StoredManifest? {
        memo?.let { return it }
        val r = dao.manifest()?.let {
            StoredManifest(raw = it.json, version = it.version, etag = it.etag)
        }
        // A missing row is not memoized, so later loads query the database again until a save.
        if (r != null) memo = r
        return r
    }

    @Synchronized override fun save(m: StoredManifest) {
        dao.saveManifest(ManifestRow(version = m.version, etag = m.etag, json = m.raw, savedAt = System.currentTimeMillis()))
        memo = m   // write-through: next load is memory, not disk
    }

    @Synchronized override fun clear() { dao.clearManifest(); memo = null }
}
