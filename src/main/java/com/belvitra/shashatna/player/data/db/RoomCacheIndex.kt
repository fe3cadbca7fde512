package com.belvitra.shashatna.player.data.db

import com.belvitra.shashatna.player.cache.CacheEntry

/** Room-backed index of which cached files are on disk. */
class RoomCacheIndex(private val dao: PlayerDao) {
    /**
     * Reads every cached row on each call; nothing here is memoized.
     */
    fun all(): List<CacheEntry> = dao.cachedFiles().map {
        CacheEntry(it.sha256, it.sizeBytes, it.lastUsedAt, it.verified)
    }

    /**
     * Fields map in the same order as all(), so an entry round-trips unchanged.
     */
    fun upsert(e: CacheEntry) {
        dao.upsertCached(
            CachedFileRow(e.sha256, e.sizeBytes, e.lastUsedAt, e.verified)
        )
    }

    fun touch(sha256: String, usedAtMillis: Long) { dao.touchCached(sha256, usedAtMillis) }
    fun delete(sha256: String) { dao.deleteCached(sha256) }
}
