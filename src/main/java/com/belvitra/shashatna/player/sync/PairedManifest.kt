package com.belvitra.shashatna.player.sync

/** Runs the manifest loop. */
private suspend fun pairedManifest(engine: SyncEngine) { engine.manifestLoop() }
