package com.belvitra.shashatna.player.cache

import com.belvitra.shashatna.player.data.db.RoomCacheIndex
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The download cache, content-addressed by SHA-256: the hash is the filename.
 *
 * In-flight work is `<sha>.part`.
 */
class MediaCache(
    val dir: File,
    val index: RoomCacheIndex,
    val downloader: MediaDownloader,
) {
    val clock: () -> Long = System::currentTimeMillis

    @Volatile
    var ready: Set<String> = emptySet()

    fun isReady(sha256: String): Boolean = sha256.lowercase() in ready
    fun fileFor(sha256: String): File = File(dir, sha256.lowercase())

    fun cachedBytes(): Long = index.all().sumOf { it.sizeBytes }

    /** Stamps [sha256] as just played, so LRU eviction takes it last. */
    suspend fun markUsed(sha256: String) = withContext(Dispatchers.IO) { index.touch(sha256.lowercase(), clock()) }

    /**
     * Evicts least-recently-used entries until [neededBytes] fits in [limitBytes], never
     * touching [pinned]. Returns how many files were evicted.
     */
    fun evict(pinned: Set<String>, limitBytes: Long, neededBytes: Long): Int {
        val entries = index.all()
        // Counts the incoming bytes too. For example, 90 cached, 30 needed and a limit of 100
        // gives 120, so at least 20 bytes must go.
        var total = entries.sumOf { it.sizeBytes } + neededBytes
        val victims = if (total > limitBytes) {
            // Pins are compared in lower case, so a pin matches whatever the case of the stored
            // hash.
            val pins = pinned.map { it.lowercase() }.toSet()
            val picked = ArrayList<CacheEntry>()
            // Corrupt entries first, then least recently used; the hash breaks ties.
            for (entry in entries
                .filter { it.sha256.lowercase() !in pins }
                .sortedWith(compareBy<CacheEntry> { it.verified }.thenBy { it.lastUsedAt }.thenBy { it.sha256 })) {
                // Stops as soon as things fit. If every unpinned entry is taken and it still does
                // not fit, all of them are evicted anyway.
                if (total <= limitBytes) break
                picked += entry
                total -= entry.sizeBytes
            }
            picked
        } else {
            emptyList()
        }
        for (entry in victims) {
            File(dir, entry.sha256).delete()
            File(dir, "${entry.sha256}.part").delete()
            index.delete(entry.sha256)
            // Assigns a new set instead of changing the old one, so readers of the volatile field
            // never see a half-updated set.
            ready = ready - entry.sha256
        }
        return victims.size
    }
}
