package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.DeviceRevokedException
import com.belvitra.shashatna.player.api.EventStream
import com.belvitra.shashatna.player.api.PairPoll
import com.belvitra.shashatna.player.api.PushEvent
import com.belvitra.shashatna.player.api.model.DeviceInfo
import com.belvitra.shashatna.player.api.model.HeartbeatRequest
import com.belvitra.shashatna.player.core.PlayerLog
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Orchestrates the device lifecycle: while unpaired → show the pairing code and poll the
 * claim; once paired → fetch the manifest, run the heartbeat + proof loops in the background,
 * keep the SSE connection up, and hand manifest changes to the player.
 *
 *  - Transport errors are caught and retried; the last manifest stays in place.
 *  - [run] loops until cancelled: if the device gets revoked it goes back to pairing.
 *  - While SSE is down the manifest is polled more often; while it's up only as a safety net.
 */
class SyncEngine(
    val session: DeviceSession,
    private val events: EventStream?,
    val deviceInfo: () -> DeviceInfo,
    private val heartbeatBody: (Long?) -> HeartbeatRequest,
    private val claimUrlFor: (pairCode: String) -> String,
    /** Called with the previous and the new manifest after a fetch delivers one. */
    private val onManifest: (StoredManifest?, StoredManifest) -> Unit,
    private val manifests: ManifestStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    val timing: Timing = Timing(),
) {
    data class Timing(
        val pairPollMs: Long = 5_000L,
        val heartbeatMs: Long = 60_000L,
        /** Manifest poll interval while SSE is down. */
        val pollWhenSseDownMs: Long = 60_000L,
        /** Manifest poll interval while SSE is connected. */
        val pollSafetyMs: Long = 900_000L,
        val proofMs: Long = 60_000L,
        val sseBackoffMinMs: Long = 3_000L,
        val sseBackoffMaxMs: Long = 60_000L,
        val retryMs: Long = 10_000L,
    )

    private val _state = MutableStateFlow<AppState>(AppState.Starting)
    val state: StateFlow<AppState> = _state.asStateFlow()

    /** Time of the last successful heartbeat (ms). */
    @Volatile
    var lastHeartbeatOkAt: Long = 0
        private set

    /** Whether the SSE channel is currently connected. */
    @Volatile
    var sseConnected: Boolean = false
        private set

    // Conflated: a burst of triggers collapses to one pending fetch.
    val manifestTrigger = Channel<Boolean>(Channel.CONFLATED) // carries `force`
    private val heartbeatTrigger = Channel<Unit>(Channel.CONFLATED)
    private val repairRequest = Channel<Unit>(Channel.CONFLATED)

    fun requestManifest(force: Boolean = false) {
        // Conflated: a later request replaces a pending one, including its force flag; trySend
        // never suspends.
        manifestTrigger.trySend(force)
    }

    fun requestHeartbeat() {
        heartbeatTrigger.trySend(Unit)
    }

    /**
     * Forgets the pairing and returns to the pairing screen. Asked for while unpaired it forgets
     * nothing: the pairing loop goes on and the claim that ends it is kept.
     */
    fun requestRepair() {
        repairRequest.trySend(Unit)
    }

    /** Runs until the coroutine is cancelled, alternating between pairing and paired mode. */
    suspend fun run() {
        // Each pass runs one mode until it ends, then checks pairing again.
        while (coroutineContext.isActive) {
            if (!session.isPaired()) pairingLoop() else pairedLoop()
        }
    }

    private suspend fun pairingLoop() {
        // No SSE connection is kept while unpaired.
        events?.close()
        while (!session.isPaired()) {
            val start = try {
                withContext(io) { session.startPairing(deviceInfo()) }
            } catch (e: Exception) {
                // Catching Exception would also catch cancellation, so it is rethrown to let run()
                // stop.
                if (e is kotlinx.coroutines.CancellationException) throw e
                PlayerLog.e("pair/start", e)
                _state.value = AppState.Pairing(null, null, 0L, e.message ?: "network", PairingErrors.isAccountRefusal(e))
                delay(timing.retryMs)
                continue
            }
            // expiresIn is in seconds: 300 gives an expiry 300_000 ms from now.
            val expiresAt = System.currentTimeMillis() + start.expiresIn * 1000L
            val claimUrl = start.claimUrl ?: claimUrlFor(start.pairCode)
            _state.value = AppState.Pairing(start.pairCode, claimUrl, expiresAt, null)
            PlayerLog.i("pairing code shown (pair_id=${start.pairId})")
            // The first poll happens only after one pairPollMs wait. On expiry the outer loop asks
            // for a new code.
            while (System.currentTimeMillis() < expiresAt) {
                delay(timing.pairPollMs)
                val poll = try {
                    withContext(io) { session.pollPairing(start.pairId) }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Transient failure: keep showing the code, surface a soft error, keep polling.
                    _state.value = AppState.Pairing(
                        start.pairCode, claimUrl, expiresAt, e.message ?: "network",
                    )
                    continue
                }
                when (poll) {
                    // A repair asked for while unpaired is dropped, so it doesn't forget this claim.
                    is PairPoll.Claimed -> { repairRequest.tryReceive(); return }
                    // Leaves only the polling loop; the outer loop starts a fresh pairing.
                    PairPoll.Expired -> break
                    PairPoll.Pending -> {
                        (_state.value as? AppState.Pairing)?.let {
                            if (it.error != null) {
                                _state.value = AppState.Pairing(
                                    start.pairCode, claimUrl, expiresAt, null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun pairedLoop() {
        // Starts offline with the stored manifest, which may be null; the first successful fetch
        // or heartbeat sets online.
        _state.value = AppState.Paired(manifests.load(), online = false)
        val revoked = CompletableDeferred<Unit>()
        try {
            coroutineScope {
                fun guard(name: String, block: suspend () -> Unit) = launch {
                    try {
                        block()
                    } catch (e: DeviceRevokedException) {
                        // Several loops can report revocation; only the first completes the
                        // deferred, and the select wakes once.
                        if (!revoked.isCompleted) revoked.complete(Unit)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A loop crashing must not take the others down.
                        PlayerLog.e("loop $name crashed", e)
                    }
                }
                guard("manifest") { manifestLoop() }
                guard("heartbeat") { heartbeatLoop() }
                guard("proof") { proofLoop() }
                if (events != null) guard("sse") { sseLoop() }

                select<Unit> {
                    revoked.onAwait {
                        PlayerLog.w("device revoked — back to the pairing screen")
                    }
                    repairRequest.onReceive {
                        PlayerLog.w("operator requested repair — forgetting this pairing")
                    }
                }
                // coroutineScope waits for all its children and the loops never return on their
                // own, so they are cancelled here to let pairedLoop finish.
                coroutineContext.cancelChildren()
            }
        } finally {
            events?.close()
            sseConnected = false
        }
        // Reached only after a revocation or a repair request; cancellation skips it and the
        // pairing is kept.
        session.forget()
        _state.value = AppState.Pairing(null, null, 0L, null)
    }

    suspend fun manifestLoop() {
        // Immediate first fetch, then on triggers or the poll interval.
        fetchManifest(force = false)
        while (true) {
            // Re-evaluated on every pass, so an SSE state change applies from the next wait
            // onwards.
            val interval = if (sseConnected) timing.pollSafetyMs else timing.pollWhenSseDownMs
            val force = select<Boolean> {
                manifestTrigger.onReceive { it }
                onTimeout(interval) { false }
            }
            fetchManifest(force)
        }
    }

    private suspend fun fetchManifest(force: Boolean) {
        try {
            // Read before the fetch so onManifest receives the manifest from before this refresh.
            val previous = manifests.load()
            val fresh = withContext(io) { session.refreshManifest(force) }
            setOnline(true)
            if (fresh != null) {
                _state.value = AppState.Paired(fresh, online = true)
                onManifest(previous, fresh)
            } else if (force) {
                // Forced fetch without a new body: hand over the stored manifest again.
                manifests.load()?.let { onManifest(previous, it) }
            }
        } catch (e: DeviceRevokedException) {
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Offline or transport error — keep the last manifest on screen.
            setOnline(false)
            PlayerLog.w("manifest fetch failed (offline? keeping last manifest): ${e.message}")
        }
    }

    suspend fun heartbeatLoop() {
        while (true) {
            try {
                val current = manifests.load()
                // The version is null when no manifest is stored yet.
                val body = heartbeatBody(current?.version)
                withContext(io) { session.heartbeat(body) }
                lastHeartbeatOkAt = System.currentTimeMillis()
                setOnline(true)
                // If the server reports a positive manifest version that differs from the
                // stored one, request a manifest fetch.
                val server = session.serverManifestVersion
                // Read after the heartbeat is sent; null or zero means the server reported no
                // version.
                if (server != null && server > 0 && server != manifests.load()?.version) {
                    requestManifest()
                }
            } catch (e: DeviceRevokedException) {
                throw e
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                setOnline(false)
                PlayerLog.w("heartbeat failed: ${e.message}")
            }
            select<Unit> {
                heartbeatTrigger.onReceive {}
                onTimeout(timing.heartbeatMs) {}
            }
        }
    }

    suspend fun proofLoop() {
        while (true) {
            // The wait comes first, so the first flush happens proofMs after entering paired mode.
            delay(timing.proofMs)
            try {
                withContext(io) { session.flushProof() }
            } catch (e: DeviceRevokedException) {
                throw e
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                PlayerLog.w("proof flush failed: ${e.message}")
            }
        }
    }

    suspend fun sseLoop() {
        val stream = events ?: return
        var backoff = timing.sseBackoffMinMs
        while (true) {
            val ended = CompletableDeferred<PushEvent.Closed>()
            val incoming = Channel<PushEvent>(Channel.UNLIMITED)
            try {
                // Closed completes the deferred and every other event goes to the unbounded
                // channel, so trySend does not drop events while the channel is open.
                stream.open { ev -> if (ev is PushEvent.Closed) ended.complete(ev) else incoming.trySend(ev) }
                while (true) {
                    // Clauses are checked in order, so events already queued in incoming are
                    // handled before the close is seen.
                    val ev: PushEvent = select<PushEvent?> {
                        incoming.onReceive { it }
                        ended.onAwait { it }
                    } ?: break
                    when (ev) {
                        PushEvent.Connected -> {
                            sseConnected = true
                            backoff = timing.sseBackoffMinMs
                            PlayerLog.i("SSE connected")
                            requestManifest() // catch up on anything missed while down
                        }
                        PushEvent.ManifestChanged -> requestManifest()
                        is PushEvent.Command -> try {
                            withContext(io) { session.handle(ev.command) }
                        } catch (e: DeviceRevokedException) {
                            throw e
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed command must not end the push channel; the next event still runs.
                            PlayerLog.w("pushed command failed: ${e.message}")
                        }
                        is PushEvent.Closed -> break
                    }
                }
            } finally {
                stream.close()
            }
            sseConnected = false
            // The inner loop exits only once ended is completed, so this does not suspend.
            val closed = ended.await()
            // Thrown out of the loop so the guard in pairedLoop completes `revoked`.
            if (closed.revoked) throw DeviceRevokedException("SSE 401")
            PlayerLog.w("SSE closed (${closed.reason}); polling every ${timing.pollWhenSseDownMs / 1000}s, retry in ${backoff / 1000}s")
            requestManifest() // immediate catch-up while the channel is down
            delay(backoff)
            // Doubles up to the cap: 3s, 6s, 12s, 24s, 48s, then 60s. A Connected event resets it
            // to the minimum.
            backoff = (backoff * 2).coerceAtMost(timing.sseBackoffMaxMs)
        }
    }

    private fun setOnline(online: Boolean) {
        val current = _state.value
        // No-op outside paired mode, and no new state is emitted when the flag is unchanged.
        if (current is AppState.Paired && current.online != online) {
            _state.value = current.copy(online = online)
        }
    }
}
