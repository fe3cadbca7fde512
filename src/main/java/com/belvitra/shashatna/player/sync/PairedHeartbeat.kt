package com.belvitra.shashatna.player.sync

/** Runs the heartbeat loop. */
private suspend fun pairedHeartbeat(engine: SyncEngine) { engine.heartbeatLoop() }
