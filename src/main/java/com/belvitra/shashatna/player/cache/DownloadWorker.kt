package com.belvitra.shashatna.player.cache

import android.content.Context
import android.os.StatFs
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.MediaFile
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.playlist.ItemKind
import com.belvitra.shashatna.player.playlist.Items

/**
 * The downloader and evictor, as one WorkManager unit: fetches every file the
 * stored manifest references into the media cache, evicting as the budget requires.
 */
class DownloadWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val graph = applicationContext.graph

        // Loop again while the stored manifest's version changes during the work.
        var lastVersion: Long? = null
        var retryableFailures = 0

        while (true) {
            // No stored manifest means nothing to fetch, so the run succeeds.
            val stored = graph.manifests.load() ?: return Result.success()

            // Stop once a pass has already run against this manifest version.
            if (stored.version == lastVersion) break
            // A pass that sees a new version runs again, and seeing the same version twice ends
            // the loop.
            lastVersion = stored.version

            val all = graph.cache.index.all()
            val plan = planDownloads(referencedFiles(stored.manifest), all)

            // The queue shown = the number of plan files still to download.
            graph.controller.pendingDownloads = plan.toDownload.size
            if (plan.toDownload.isNotEmpty()) {
                val bytes = plan.toDownload.sumOf { it.size }
                PlayerLog.i("download plan: ${plan.toDownload.size} files, ${bytes / 1024} KiB")
            }

            val cache = graph.cache

            val capMb = graph.settings.p.getLong("cache_max_mb", 0L)
            // Example: 500 MB becomes 524,288,000 bytes, while 0 leaves only the free-space
            // budget.
            val capBytes = capMb * 1024 * 1024   // 0 = unlimited

            val available: Long = runCatching { StatFs(graph.deviceInfo.ctx.filesDir.absolutePath).availableBytes }.getOrElse { 0L }

            // A 512 MiB safety reserve; what the cache already takes counts toward the budget.
            val reserveBytes = 512L * 1024 * 1024
            // Worked example: 2 GiB cached plus 1 GiB free minus the 512 MiB reserve gives 2.5
            // GiB. If StatFs failed and the cache is small, this goes negative and every file is
            // skipped for space.
            val freeBudget = graph.cache.cachedBytes() + available - reserveBytes

            // The cap can only narrow the budget, never widen it past free space.
            val usableBudget = if (capBytes > 0L) minOf(capBytes, freeBudget) else freeBudget

            // This is checked between files and handed to the downloader so a transfer in progress
            // can stop too.
            val shouldCancel = { isStopped }     // cancel the current pull
            val errors = mutableListOf<String>()

            // Make room for the whole plan before the first download starts.
            var evicted = cache.evict(plan.required, usableBudget, plan.toDownload.sumOf { it.size })

            // Download in playlist order, evicting as the budget requires — but never a hash
            // the plan still needs.
            var done = 0
            var failed = 0
            var skippedForSpace = 0
            for ((index, file) in plan.toDownload.withIndex()) {
                if (shouldCancel()) {
                    errors.add("cancelled")
                    break
                }

                evicted += cache.evict(plan.required, usableBudget, file.size)
                // This is summed again after eviction so the check sees the space just freed.
                val currentSize = cache.index.all().sumOf { it.sizeBytes }

                // Check if it fits inside our usableBudget (freeBudget constrained by capBytes)
                if (currentSize + file.size > usableBudget) {
                    // A skipped file counts toward retryableFailures, and continue leaves
                    // pendingDownloads unchanged for it.
                    skippedForSpace++
                    errors.add("no space for ${file.sha256.take(12)}")
                    continue
                }

                when (val result = cache.downloader.download(file, shouldCancel)) {
                    is DownloadResult.Ok -> {
                        // HashMismatch is a separate result, so an Ok download is recorded as
                        // verified.
                        cache.index.upsert(
                            CacheEntry(file.sha256, result.bytes, cache.clock(), verified = true),
                        )
                        cache.ready = cache.ready + file.sha256
                        done++
                    }
                    is DownloadResult.HashMismatch -> {
                        failed++
                        errors.add("sha256 mismatch ${file.sha256.take(12)}")
                    }
                    is DownloadResult.Failed -> {
                        failed++
                        errors.add("download ${file.sha256.take(12)}: ${result.reason}")
                    }
                }
                graph.controller.pendingDownloads = plan.toDownload.size - (index + 1)
                // A download succeeded or failed -> signal the content change.
                graph.controller.contentChanged()
            }

            // Failures and SD-full skips get retried; a *changed* manifest reschedules
            // this run instead (the loop), and that's a different thing.
            retryableFailures += failed + skippedForSpace

            errors.forEach { PlayerLog.w(it) }
            // If the origin rejected the URL (HTTP 403 — signed link expired / rotated),
            // the cached manifest is stale: ask the engine to refetch a fresh one.
            // Throttled to avoid a storm.
            if (errors.any { it.endsWith("HTTP 403") } &&
                System.currentTimeMillis() - lastForcedRefresh > 5 * 60_000L
            ) {
                lastForcedRefresh = System.currentTimeMillis()
                PlayerLog.w("media URL rejected (403): refetching the manifest for fresh signed URLs")
                // trySend never suspends, and if the trigger cannot take the value, the request is
                // dropped.
                graph.engine.manifestTrigger.trySend(true)
            }
            graph.controller.contentChanged()
        }

        // Loop done: no download in progress -> queue at 0.
        graph.controller.pendingDownloads = 0
        // After 20 attempts the run reports success even with failures, so retries stop.
        return if (retryableFailures > 0 && runAttemptCount < 20) Result.retry() else Result.success()
    }

    companion object {
        /** Time of the last 403-triggered manifest refetch, for throttling. */
        @JvmField
        @Volatile
        var lastForcedRefresh = 0L

        /** Everything playlist-bound, ordered. Video entries carry their poster
         * as a second "file" — it has a digest and lands in the same store. */
        fun referencedFiles(manifest: Manifest?): List<MediaFile> {
            manifest ?: return emptyList()
            // This map keeps insertion order, so the first occurrence of a hash wins, playlist
            // order is kept and duplicates across playlists are dropped.
            val byHash = mutableMapOf<String, MediaFile>()
            manifest.playlists.flatMap { it.items }.forEach { item ->
                val posters = if (Items.kind(item) == ItemKind.VIDEO) {
                    // Posters are lowercased here and still have to pass the digest filter below.
                    listOfNotNull(item.media?.poster?.let { it.copy(sha256 = it.sha256.lowercase()) })
                } else {
                    emptyList()
                }
                (Items.files(item) + posters)
                    // Defensive: a file without a valid digest can't be a cache
                    // key and can't be verified.
                    .filter { Sha256.isValidHex(it.sha256) }
                    // The plan is keyed by downcased hashes.
                    .forEach { byHash.putIfAbsent(it.sha256.lowercase(), it.copy(sha256 = it.sha256.lowercase())) }
            }
            return byHash.values.toList()
        }

        fun planDownloads(referenced: List<MediaFile>, cached: List<CacheEntry>): DownloadPlan {
            val requiredHashes = referenced.mapTo(mutableSetOf()) { it.sha256 }
            // Only verified entries count as cached, so unverified ones are downloaded again.
            // Lowercasing matches the keys from referencedFiles.
            val cachedHashes = cached.filter { it.verified }.mapTo(mutableSetOf()) { it.sha256.lowercase() }
            val previouslyReferenced = emptySet<String>()

            return DownloadPlan(
                toDownload = referenced.filterNot { it.sha256 in cachedHashes },
                alreadyCached = requiredHashes intersect cachedHashes,
                unreferenced = cachedHashes - requiredHashes,
                added = requiredHashes - previouslyReferenced,
                removed = previouslyReferenced - requiredHashes,
            )
        }
    }
}
