package com.belvitra.shashatna.player.sync

/** Flushes pending proof reports using the session's default arguments. */
private suspend fun proofLoop(s: SyncEngine): Int = s.session.flushProof()
