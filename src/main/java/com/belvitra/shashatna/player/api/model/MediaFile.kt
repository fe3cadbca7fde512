/*
 * Describes a media file by URL and SHA-256 hash, with optional size, MIME type and dimensions.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

/**
 * When decoding, url and sha256 are required; a missing size becomes 0 and other missing fields
 * become null.
 */
@Serializable
data class MediaFile(
    val url: String,
    val sha256: String,
    val size: Long = 0L,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
