package com.belvitra.shashatna.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** LRU metadata — one row per sha256. */
@Entity(tableName = "cached_file")
data class CachedFileRow(
    @PrimaryKey val sha256: String,
    val sizeBytes: Long,
    val lastUsedAt: Long,
    val verified: Boolean,
)
