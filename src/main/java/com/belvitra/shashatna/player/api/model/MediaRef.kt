package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The media of a playlist item: one file (url + sha256), or a PDF's page images, with a video's
 * poster and length. Every field may be absent.
 */
@Serializable
data class MediaRef(
    val url: String? = null,
    val sha256: String? = null,
    val size: Long = 0L,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val pages: List<MediaFile>? = null,
    val poster: MediaFile? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
)
