/*
 * Starts pairing, passing the engine's device info to the session.
 */
package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.model.PairStartResponse

private suspend fun pairingLoopStart(s: SyncEngine): PairStartResponse = s.session.startPairing(s.deviceInfo())
