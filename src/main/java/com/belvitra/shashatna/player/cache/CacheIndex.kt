package com.belvitra.shashatna.player.cache

/**
 * Persistence for the cache index.
 */
interface CacheIndex {
    fun all(): List<CacheEntry>
    fun upsert(entry: CacheEntry)
    fun delete(sha256: String)
    /**
     * Updates lastUsedAt, the field LruEvictor sorts by when choosing what to evict.
     */
    fun touch(sha256: String, at: Long)
}
