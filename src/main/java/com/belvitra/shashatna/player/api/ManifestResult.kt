/*
 * Manifest fetch result: Fresh carries the parsed manifest, its raw JSON and optional ETag;
 * NotModified carries nothing.
 */
package com.belvitra.shashatna.player.api

import com.belvitra.shashatna.player.api.model.Manifest

sealed interface ManifestResult {
    data class Fresh(val manifest: Manifest, val rawJson: String, val etag: String?) : ManifestResult
    data object NotModified : ManifestResult
}
