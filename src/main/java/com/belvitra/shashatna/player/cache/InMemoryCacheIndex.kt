/*
 * Holds cache entries in an insertion-ordered map keyed by sha256 exactly as given (no case
 * folding), with every method guarded by the instance lock.
 */
package com.belvitra.shashatna.player.cache

class InMemoryCacheIndex : CacheIndex {
    private val map = LinkedHashMap<String, CacheEntry>()
    @Synchronized override fun all(): List<CacheEntry> = map.values.toList()
    @Synchronized override fun upsert(entry: CacheEntry) { map[entry.sha256] = entry }
    @Synchronized override fun delete(sha256: String) { map.remove(sha256) }
    @Synchronized override fun touch(sha256: String, at: Long) {
        // An unknown sha is ignored rather than creating an entry.
        map[sha256]?.let { map[sha256] = it.copy(lastUsedAt = at) }
    }
}
