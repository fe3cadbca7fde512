/*
 * Describes a layout decoded from JSON; only id is required, other fields default.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Layout(
    val id: String,
    val name: String = "",
    val orientation: String? = null,
    val zones: List<Zone> = emptyList(),
)
