/*
 * Forwards a PlaylistItem's kind and file list to Items as extension calls.
 */
package com.belvitra.shashatna.player.api.model

import com.belvitra.shashatna.player.playlist.ItemKind
import com.belvitra.shashatna.player.playlist.Items

fun PlaylistItem.kind(): ItemKind = Items.kind(this)
fun PlaylistItem.files(): List<MediaFile> = Items.files(this)
