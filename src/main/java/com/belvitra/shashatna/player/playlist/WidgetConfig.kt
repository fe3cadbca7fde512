package com.belvitra.shashatna.player.playlist

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Typed getters over a widget's open `config` JSON object; non-primitive or missing keys read as null. */
class WidgetConfig(val json: JsonObject) {
    /**
     * "type" wins over "kind". With neither, this is empty, and Items.kind treats that as blank.
     */
    val type: String get() = str("type") ?: str("kind").orEmpty()

    /**
     * A JSON null also reads as null. intOrNull gives null for non-integer content such as "3.5".
     */
    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull
    fun bool(key: String): Boolean? = (json[key] as? JsonPrimitive)?.booleanOrNull
    fun int(key: String): Int? = (json[key] as? JsonPrimitive)?.intOrNull
    fun double(key: String): Double? = (json[key] as? JsonPrimitive)?.doubleOrNull
}
