package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.DeviceRevokedException
import com.belvitra.shashatna.player.core.PlayerLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Runs one paired loop until it returns or throws [DeviceRevokedException]. On revocation
 * [revoked] is completed. Any other crash is logged and the loop is restarted after a pause.
 */
private suspend fun guardPairedLoop(
    block: suspend () -> Unit,
    revoked: CompletableDeferred<Unit>,
    name: String,
    s: SyncEngine,
) {
    while (true) {
        try {
            block()
            return
        } catch (e: DeviceRevokedException) {
            PlayerLog.w("device revoked: ${e.message}")
            // Completing an already completed deferred is harmless; later calls return false.
            revoked.complete(Unit)
            return
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the Exception catch below would treat it as a
            // crash and restart the loop.
            throw e
        } catch (e: Exception) {
            PlayerLog.e("$name loop crashed; restarting", e)
            delay(s.timing.retryMs)
        }
    }
}
