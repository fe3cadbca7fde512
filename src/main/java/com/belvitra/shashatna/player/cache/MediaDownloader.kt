/*
 * Fetches one media file with OkHttp into a .part file, then hashes it and renames it to its
 * sha-named final path. download picks between reusing a verified file, appending to or rewriting
 * the .part, or failing, based on the HTTP status. write streams the body in 64 KB chunks and
 * checks the cancel callback before each read.
 */
package com.belvitra.shashatna.player.cache

import com.belvitra.shashatna.player.api.model.MediaFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one file to <dir>/<sha256>, renamed to the final path only after its hash is verified.
 * Resumes over HTTP Range when <sha256>.part exists.
 */
class MediaDownloader(
    private val http: OkHttpClient,
    private val dir: File,
) {
    fun finalFile(sha256: String): File = File(dir, sha256.lowercase())
    fun partFile(sha256: String): File = File(dir, "${sha256.lowercase()}.part")

    fun download(f: MediaFile, cancelled: () -> Boolean = { false }): DownloadResult {
        val sha = f.sha256.lowercase()
        if (!Sha256.isValidHex(sha)) return DownloadResult.Failed("bad sha256", false)
        dir.mkdirs()
        val out = finalFile(sha)
        // An already verified final file is returned with no network call, and resumed is false.
        if (out.isFile && Sha256.verify(out, sha)) return DownloadResult.Ok(out, out.length(), false)

        val part = partFile(sha)
        // Example: a 3 MB leftover .part sends "Range: bytes=3145728-"; with no .part the request
        // is a plain GET from byte zero.
        val offset = if (part.isFile) part.length() else 0L
        var resumed = false

        val req = Request.Builder().url(f.url).apply {
            if (offset > 0L) header("Range", "bytes=$offset-")
        }.build()

        try {
            http.newCall(req).execute().use { resp ->
                when {
                    // Range past the file size → .part is already whole, go straight to verify
                    resp.code == 416 && offset > 0L -> Unit
                    resp.code == 206 && offset > 0L -> {
                        val input = resp.body!!.byteStream()
                        write(input, part, append = true, cancelled)
                        resumed = true
                    }
                    // This also covers a 200 answer to a Range request: the server ignored the
                    // range, so the .part is rewritten from the start.
                    resp.isSuccessful -> {
                        val input = resp.body!!.byteStream()
                        write(input, part, append = false, cancelled)
                    }
                    else -> {
                        // Server errors, 403, 408 and 429 are marked retriable; other codes such
                        // as 404 are not.
                        val retriable = resp.code >= 500 || resp.code == 403 ||
                            resp.code == 408 || resp.code == 429
                        return DownloadResult.Failed("HTTP ${resp.code}", retriable)
                    }
                }
            }
        } catch (e: IOException) {
            return DownloadResult.Failed(e.message ?: e.javaClass.simpleName, true)
        }

        // A cancel during write is thrown as an IOException and handled above; this check catches
        // a cancel that comes after the body has finished.
        if (cancelled()) return DownloadResult.Failed("cancelled", true)

        val actual = Sha256.ofFile(part)
        // A mismatched .part is deleted so the next attempt starts over instead of resuming from
        // corrupt bytes.
        if (!actual.equals(sha, ignoreCase = true)) {
            part.delete()
            return DownloadResult.HashMismatch(actual)
        }
        // Removes a stale final file that failed verification, because renameTo may not replace an
        // existing target.
        if (out.exists()) out.delete()
        if (!part.renameTo(out)) return DownloadResult.Failed("rename failed", true)
        return DownloadResult.Ok(out, out.length(), resumed)
    }

    private fun write(input: InputStream, part: File, append: Boolean, cancelled: () -> Boolean) {
        input.use { src ->
            FileOutputStream(part, append).use { dst ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    if (cancelled()) throw IOException("cancelled")
                    val n = src.read(buf)
                    if (n < 0) break
                    dst.write(buf, 0, n)
                }
                // Forces the bytes to storage before the file is hashed and renamed.
                dst.fd.sync()
            }
        }
    }
}
