package com.belvitra.shashatna.player.cache

import java.util.ArrayList

object LruEvictor {

    /**
     * Returns the CacheEntries to delete so that the total sizeBytes + [incomingBytes] <= [budgetBytes].
     * Never deletes protected entries, nor verified ones before unverified ones.
     */
    fun selectVictims(
        entries: Collection<CacheEntry>,
        protectedShas: Set<String>,
        budgetBytes: Long,
        incomingBytes: Long = 0,
    ): List<CacheEntry> {
        val used = entries.sumOf { it.sizeBytes } + incomingBytes
        if (used <= budgetBytes) return emptyList()

        val protectedLower = protectedShas.map { it.lowercase() }.toSet()
        val out = ArrayList<CacheEntry>()
        var remaining = used
        // Unverified first (false sorts before true), then least recently used, then largest, so
        // fewer deletions reach the budget.
        val candidates = entries
            .filter { it.sha256.lowercase() !in protectedLower }
            .sortedWith(compareBy<CacheEntry> { it.verified }
                .thenBy { it.lastUsedAt }
                .thenByDescending { it.sizeBytes })
        for (c in candidates) {
            // Stops once the total fits; if protected entries alone exceed the budget, the result
            // still leaves it over.
            if (remaining <= budgetBytes) break
            out += c
            remaining -= c.sizeBytes
        }
        return out
    }
}
