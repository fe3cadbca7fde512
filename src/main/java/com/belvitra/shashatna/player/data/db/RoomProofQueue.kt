/*
 * Stores proof items in Room and hands them out with their row ids, so a caller can remove exactly
 * the rows it read; add caps the table size after each insert.
 */
package com.belvitra.shashatna.player.data.db

import com.belvitra.shashatna.player.api.model.ProofItem
import com.belvitra.shashatna.player.sync.ProofQueue

/** ProofQueue over Room. */
class RoomProofQueue(private val dao: PlayerDao) : ProofQueue {

    override fun peek(max: Int): List<Pair<Long, ProofItem>> =
        dao.peekProof(max).map { it.id to ProofItem(it.itemId, it.mediaId, it.startedAt, it.durationMs) }

    override fun remove(ids: List<Long>) { dao.deleteProof(ids) }

    override fun add(item: ProofItem) {
        dao.addProof(ProofRow(itemId = item.itemId, mediaId = item.mediaId, startedAt = item.startedAt, durationMs = item.durationMs))
        // Keep the queue bounded.
        val n = dao.proofCount()
        // The count is taken after the insert, so the 50,001st row is the first to trigger
        // trimProof.
        if (n > MAX_ROWS) dao.trimProof(MAX_ROWS)
    }

    override fun size(): Int = dao.proofCount()

    private companion object { const val MAX_ROWS = 50_000 }
}
