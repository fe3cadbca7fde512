/*
 * Translates between the cache layer's CacheEntry and the stored CachedFileRow by passing each
 * call straight to PlayerDao, keeping no state of its own; the field order sha256, size, last use,
 * verified is the same both ways.
 */
package com.belvitra.shashatna.player.data.db

import com.belvitra.shashatna.player.cache.CacheEntry
import com.belvitra.shashatna.player.cache.CacheIndex

/** Room-backed index of which cached files are on disk. */
class RoomCacheIndex(private val dao: PlayerDao) : CacheIndex {
    override fun all(): List<CacheEntry> = dao.cachedFiles().map {
        CacheEntry(it.sha256, it.sizeBytes, it.lastUsedAt, it.verified)
    }

    override fun upsert(e: CacheEntry) {
        dao.upsertCached(
            CachedFileRow(e.sha256, e.sizeBytes, e.lastUsedAt, e.verified)
        )
    }

    override fun touch(sha256: String, usedAtMillis: Long) { dao.touchCached(sha256, usedAtMillis) }
    override fun delete(sha256: String) { dao.deleteCached(sha256) }
}
