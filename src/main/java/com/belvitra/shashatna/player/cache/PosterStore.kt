package com.belvitra.shashatna.player.cache

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.playlist.Items
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Frame-grab posters for playlist items without a ready poster image, extracted lazily
 * from the already-cached video file. Extraction is mutex-guarded, and an asset whose
 * extraction failed is not tried again.
 */
class PosterStore(
    val dir: File,
    private val cache: MediaCache,
) {
    val failed = ConcurrentHashMap.newKeySet<String>()
    private val lock = Mutex()

    /** The poster file for [item], extracting one if needed; null if there is none. */
    suspend fun posterFor(item: PlaylistItem): File? {
        val poster = item.media?.poster
        if (poster != null) {
            val posterSha = poster.sha256.lowercase()
            if (cache.isReady(posterSha)) return cache.fileFor(posterSha)
        }

        val video = Items.files(item).firstOrNull() ?: return null
        if (!cache.isReady(video.sha256)) return null
        val dest = File(dir, "${video.sha256}.jpg")
        // Quick check without the lock. A poster already on disk costs no lock wait.
        if (dest.isFile && dest.length() > 0) return dest
        if (video.sha256 in failed) return null

        return lock.withLock {
            // Checked again under the lock, because another caller may have finished this
            // extraction while this one waited.
            if (dest.isFile && dest.length() > 0) return dest
            extract(cache.fileFor(video.sha256), dest, video.sha256)
        }
    }

    private fun extract(source: File, dest: File, sha256: String): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(source.absolutePath)
            // The scaled call needs API 27. Both paths aim at the 1 s mark, since times here are
            // in microseconds.
            val frame: Bitmap = (if (Build.VERSION.SDK_INT >= 27) {
                retriever.getScaledFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360)
            } else {
                // OPTION_CLOSEST_SYNC lands on a keyframe, so no decode-to-seek.
                retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }) ?: error("no frame")
            dir.mkdirs()
            // Writes to a .part file first and renames it after. A half-written JPEG then never
            // passes the non-empty check above.
            val part = File(dir, "${dest.name}.part")
            FileOutputStream(part).use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            frame.recycle()
            if (!part.renameTo(dest)) error("rename")
            PlayerLog.i("poster extracted for ${sha256.take(12)}")
            dest
        } catch (e: Exception) {
            // The failure is remembered for the life of this instance, so later calls return null
            // without retrying.
            failed += sha256
            PlayerLog.w("poster for ${sha256.take(12)} failed: ${e.message}")
            null
        } finally {
            // A failing release cannot replace the result or the exception already chosen.
            runCatching { retriever.release() }
        }
    }
}
