/*
 * Models one playlist entry decoded from JSON, with optional media, widget and scheduling fields.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing JSON keys take defaults: transition becomes fade, every other optional field null.
 */
@Serializable
data class PlaylistItem(
  val id: String,
  val kind: String,
  @SerialName("duration_s") val durationS: Double? = null,
  val transition: String = "fade",
  val media: MediaRef? = null,
  val widget: JsonObject? = null,
  @SerialName("valid_from") val validFrom: String? = null,
  @SerialName("valid_to") val validTo: String? = null,
  @SerialName("days_mask") val daysMask: Int? = null,
)
