package com.belvitra.shashatna.player.cache

/** One cached file as the cache index sees it. */
data class CacheEntry(
    val sha256: String,
    val sizeBytes: Long,
    val lastUsedAt: Long,
    val verified: Boolean,  // downloaded AND the bytes matched `sha256`
)
