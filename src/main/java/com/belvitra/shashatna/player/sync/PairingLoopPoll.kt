/*
 * Polls the session once for the pairing identified by the start response's pairId.
 */
package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.PairPoll
import com.belvitra.shashatna.player.api.model.PairStartResponse

private suspend fun pairingLoopPoll(s: SyncEngine, start: PairStartResponse): PairPoll = s.session.pollPairing(start.pairId)
