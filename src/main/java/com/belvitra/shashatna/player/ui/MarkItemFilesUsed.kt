package com.belvitra.shashatna.player.ui

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.playlist.ItemKind
import com.belvitra.shashatna.player.playlist.Items

// Marks every file the item shows as used in the cache; failures are ignored.
internal suspend fun markItemFilesUsed(item: PlaylistItem, graph: Graph) {
    // Each file is marked on its own, so one failure does not stop the rest.
    Items.files(item).forEach { file ->
        runCatching { graph.cache.markUsed(file.sha256) }
    }
}

// Runs where an item starts: its files count as used, and a video's poster is made ready.
internal suspend fun preloadItem(item: PlaylistItem, graph: Graph) {
    markItemFilesUsed(item, graph)
    if (Items.kind(item) == ItemKind.VIDEO) graph.posters.posterFor(item)
}
