/*
 * Sealed, so every when over Resolution must name all three cases, and the compiler flags a
 * missing one.
 */
package com.belvitra.shashatna.player.schedule

import com.belvitra.shashatna.player.api.model.Emergency
import com.belvitra.shashatna.player.api.model.Layout

/** What the screen shows now: the emergency message, a layout with its zone playlists, or nothing. */
sealed interface Resolution {
    data class EmergencyMessage(val emergency: Emergency) : Resolution

    /** [zonePlaylists] maps every zone id of [layout] to its playlist id, null for an idle zone;
     *  [scheduleId] is null for the default content. */
    data class Content(
        val layout: Layout,
        val zonePlaylists: Map<String, String?>,
        val scheduleId: String?,
        val isEmergencyWindow: Boolean,
    ) : Resolution

    /**
     * A data object: one instance with equality and a readable toString.
     */
    data object Idle : Resolution
}
