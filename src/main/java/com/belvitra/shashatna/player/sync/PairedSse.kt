package com.belvitra.shashatna.player.sync

/** Runs the SSE loop. */
private suspend fun pairedSse(engine: SyncEngine) { engine.sseLoop() }
