/*
 * Pairs an optional playlist item with a key, lane and fade length; lane and fade default to 0.
 */
package com.belvitra.shashatna.player.ui

import com.belvitra.shashatna.player.api.model.PlaylistItem

data class Slot(val item: PlaylistItem?, val key: String, val lane: Int = 0, val fadeMs: Int = 0)
