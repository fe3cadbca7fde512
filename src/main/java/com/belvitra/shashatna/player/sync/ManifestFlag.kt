package com.belvitra.shashatna.player.sync

/** Passes the flag through unchanged. */
private suspend fun manifestFlag(flag: Boolean) = flag
