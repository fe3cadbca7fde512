/*
 * Reports one download's outcome; DownloadWorker indexes Ok files as verified and counts both
 * other cases as failures.
 */
package com.belvitra.shashatna.player.cache

import java.io.File

/** Outcome of downloading one media file. */
sealed interface DownloadResult {
    data class Ok(val file: File, val bytes: Long, val resumed: Boolean) : DownloadResult
    data class HashMismatch(val actual: String) : DownloadResult
    /**
     * A reason ending in "HTTP 403" makes DownloadWorker request a fresh manifest.
     */
    data class Failed(val reason: String, val retryable: Boolean) : DownloadResult
}
