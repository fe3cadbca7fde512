package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.PushEvent

// A pushed command is handed to the session.
private suspend fun sseLoopHandle(s: SyncEngine, ev: PushEvent): Boolean? = s.session.handle((ev as PushEvent.Command).command)
