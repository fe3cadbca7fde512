package com.belvitra.shashatna.player.cache

import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.MediaFile
import com.belvitra.shashatna.player.playlist.Items

object DownloadPlanner {

    /**
     * The MediaFiles that must be on disk for m. Only MediaFiles with a valid hex sha256
     * are kept. Deduplicated by sha (lowercase): a video used in 2 playlists
     * is downloaded once.
     */
    fun requiredFiles(m: Manifest?): List<MediaFile> {
        // With no previous manifest every file of next counts as new.
        if (m == null) return emptyList()
        val seen = LinkedHashMap<String, MediaFile>()
        for (p in m.playlists) for (item in p.items) for (f in Items.files(item)) {
            val k = f.sha256
            // Invalid hex is skipped; the first file per sha wins and is stored with the
            // lowercased sha, so the set comparisons in plan match.
            if (Sha256.isValidHex(k)) seen.putIfAbsent(k.lowercase(), f.copy(sha256 = k.lowercase()))
        }
        return seen.values.toList()
    }

    fun plan(
        previous: Manifest?,
        next: Manifest,
        cache: Collection<CacheEntry>,
    ): DownloadPlan {
        val nextFiles = requiredFiles(next)
        val nextSet = nextFiles.map { it.sha256 }.toSet()
        val prevSet = requiredFiles(previous).map { it.sha256 }.toSet()
        // Only verified entries count as cached, so a needed sha with an unverified entry is
        // downloaded again.
        val cachedSet = cache.filter { it.verified }.map { it.sha256.lowercase() }.toSet()

        return DownloadPlan(
            toDownload = nextFiles.filterNot { cachedSet.contains(it.sha256) },
            alreadyCached = nextSet intersect cachedSet,
            unreferenced = cachedSet - nextSet,
            added = nextSet - prevSet,
            removed = prevSet - nextSet,
        )
    }
}
