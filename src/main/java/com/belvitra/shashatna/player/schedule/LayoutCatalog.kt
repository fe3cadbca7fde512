/*
 * Picks the layout that a schedule names from the manifest, falling back to one full-screen zone.
 */
package com.belvitra.shashatna.player.schedule

import com.belvitra.shashatna.player.api.model.Layout
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.Zone

object LayoutCatalog {
    /** One full-screen zone: what a missing or unknown layout id plays in. Its lone zone takes a
     *  lone playlist mapping whatever the key (ScheduleResolver.zoneMap). */
    val FULL_SCREEN = Layout(id = "default", zones = listOf(Zone(id = "main")))

    /**
     * When ids repeat, the first layout in manifest order wins.
     */
    fun find(m: Manifest, layoutId: String?): Layout =
        m.layouts.firstOrNull { it.id == layoutId } ?: FULL_SCREEN
}
