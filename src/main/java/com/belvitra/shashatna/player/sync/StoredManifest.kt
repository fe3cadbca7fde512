package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.model.deviceJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A manifest snapshot as persisted in Room. */
data class StoredManifest(val raw: String, val version: Long, val etag: String?) {
    /** The parsed manifest, built on first use. */
    val manifest: JsonObject by lazy { deviceJson.parseToJsonElement(raw).jsonObject }
}
