package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.api.model.Manifest

/** A manifest snapshot as persisted in Room. */
data class StoredManifest(val raw: String, val version: Long, val etag: String?) {
    /** The parsed manifest, built on first use. */
    val manifest: Manifest by lazy { deviceJson.decodeFromString(Manifest.serializer(), raw) }
}
