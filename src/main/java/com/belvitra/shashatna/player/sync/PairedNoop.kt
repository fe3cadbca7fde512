package com.belvitra.shashatna.player.sync

/** Ignores the received value. */
private suspend fun pairedNoop(unit: Unit) = Unit
