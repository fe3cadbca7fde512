package com.belvitra.shashatna.player.sync

/** Always yields false. */
private suspend fun manifestFalse() = false
