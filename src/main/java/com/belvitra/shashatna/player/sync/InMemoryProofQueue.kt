/*
 * Queues ProofItems in memory in insertion order under increasing ids; callers peek a batch oldest
 * first, then remove the ids they handled.
 */
package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.model.ProofItem

class InMemoryProofQueue : ProofQueue {
    private var seq = 0L
    private val items = LinkedHashMap<Long, ProofItem>()

    /**
     * Ids start at 1 and are never reused after removal.
     */
    @Synchronized override fun add(item: ProofItem) { seq += 1; items[seq] = item }
    @Synchronized override fun peek(limit: Int): List<Pair<Long, ProofItem>> =
        items.entries.take(limit).map { it.key to it.value }
    @Synchronized override fun remove(ids: List<Long>) { ids.forEach { items.remove(it) } }
    @Synchronized override fun size(): Int = items.size
}
