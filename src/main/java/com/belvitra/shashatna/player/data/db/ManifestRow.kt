package com.belvitra.shashatna.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Saved manifest, keyed by slot. */
@Entity(tableName = "manifest")
data class ManifestRow(
    @PrimaryKey val slot: Int = 0,
    val version: Long,
    val etag: String?,
    val json: String,
    val savedAt: Long,
)
