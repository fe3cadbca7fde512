package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.model.HeartbeatRequest

/** Sends one heartbeat through the engine's session. */
private suspend fun heartbeatSend(engine: SyncEngine, body: HeartbeatRequest) = engine.session.heartbeat(body)
