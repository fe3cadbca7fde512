package com.belvitra.shashatna.player.sync

/** Does nothing. */
private suspend fun heartbeatNoop() = Unit
