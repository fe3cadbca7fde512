package com.belvitra.shashatna.player.ui

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.playlist.Items

// Marks every file the item shows as used in the cache; failures are ignored.
internal suspend fun markItemFilesUsed(item: PlaylistItem, graph: Graph) {
    // Each file is marked on its own, so one failure does not stop the rest.
    Items.files(item).forEach { file ->
        runCatching { graph.cache.markUsed(file.sha256) }
    }
}
