package com.belvitra.shashatna.player.sync

/** Runs the proof loop. */
private suspend fun pairedProof(engine: SyncEngine) { engine.proofLoop() }
