package com.belvitra.shashatna.player.cache

import com.belvitra.shashatna.player.api.model.MediaFile

/** Result of diffing a fresh manifest against the cache. Pure data. */
data class DownloadPlan(
    val toDownload: List<MediaFile>,   // not in the cache, playlist order kept
    val alreadyCached: Set<String>,    // required ∩ cached
    val unreferenced: Set<String>,     // cached but referenced by no playlist
    val added: Set<String>,            // referenced now, wasn't before
    val removed: Set<String>,          // was referenced before, isn't now
) {
    /** Full set that must not be evicted while this plan executes. */
    val required: Set<String> get() = alreadyCached + toDownload.map { it.sha256 }
}
