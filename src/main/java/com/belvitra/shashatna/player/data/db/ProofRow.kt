/*
 * One row of the proof_queue table; Room assigns id on insert when it is left at its default of 0.
 */
package com.belvitra.shashatna.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "proof_queue")
data class ProofRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val itemId: String,
    val mediaId: String?,
    val startedAt: String,
    val durationMs: Long,
)
