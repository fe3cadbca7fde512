package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emergency message.
 *
 * Accepts both the `text`, `color`, `background` fields and the
 * `title`, `bg_color`, `fg_color` variants.
 */
@Serializable
data class Emergency(
    val id: String? = null,
    val text: String = "",
    val color: String? = null,
    val background: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    // tolerated aliases
    val title: String? = null,
    @SerialName("bg_color") val bgColor: String? = null,
    @SerialName("fg_color") val fgColor: String? = null,
) {
    /**
     * The primary field wins; the alias is read only when background is null.
     */
    val effectiveBackground: String? get() = background ?: bgColor
    /**
     * Same precedence: color first, then fg_color.
     */
    val effectiveColor: String? get() = color ?: fgColor
}
