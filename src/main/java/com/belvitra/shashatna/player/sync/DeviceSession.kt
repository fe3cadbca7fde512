package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.DeviceApi
import com.belvitra.shashatna.player.api.DeviceApi.Companion.ensureOk
import com.belvitra.shashatna.player.api.DeviceRevokedException
import com.belvitra.shashatna.player.api.model.CommandAck
import com.belvitra.shashatna.player.api.model.CommandDto
import com.belvitra.shashatna.player.api.model.HeartbeatRequest
import com.belvitra.shashatna.player.api.model.HeartbeatResponse
import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.command.AckResult
import com.belvitra.shashatna.player.command.AckStatus
import com.belvitra.shashatna.player.command.Command
import com.belvitra.shashatna.player.command.CommandHandler
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.api.ManifestResult
import com.belvitra.shashatna.player.api.PairPoll
import com.belvitra.shashatna.player.api.model.DeviceInfo
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.PairPollResponse
import com.belvitra.shashatna.player.api.model.PairStartRequest
import com.belvitra.shashatna.player.api.model.PairStartResponse
import com.belvitra.shashatna.player.api.model.ProofBatch
import java.net.URLEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends heartbeats to the server and executes, de-duplicates and acks the
 * commands the server returns in them.
 */
class DeviceSession(
    private val api: DeviceApi,
    private val tokens: TokenStore,
    private val manifests: ManifestStore,
    private val proofs: ProofQueue,
    private val handler: CommandHandler,
) {
    /** Newest manifest version the server reported in the last heartbeat. */
    @Volatile var serverManifestVersion: Long? = null
        private set

    /** Ids of recently handled commands, oldest first, so repeats are skipped. */
    private val recent = LinkedHashSet<String>()

    fun isPaired(): Boolean = !tokens.token.isNullOrBlank()

    /** Asks the control plane for a pairing code for this device. */
    fun startPairing(info: DeviceInfo): PairStartResponse {
        val body = deviceJson.encodeToString(PairStartRequest.serializer(), PairStartRequest(info))
            .toRequestBody(api.jsonType)
        api.http.newCall(api.authed(api.url("pair/start")).post(body).build()).execute().use { r ->
            r.ensureOk(false)
            return deviceJson.decodeFromString(PairStartResponse.serializer(), r.body!!.string())
        }
    }

    /** One poll of a pairing; a claim saves the screen id and the device token. */
    fun pollPairing(pairId: String): PairPoll {
        val req = api.authed(api.url("pair/" + URLEncoder.encode(pairId, "UTF-8"))).get().build()
        val poll = api.http.newCall(req).execute().use { r ->
            r.ensureOk(false)
            deviceJson.decodeFromString(PairPollResponse.serializer(), r.body!!.string())
        }
        val screenId = poll.screenId
        val token = poll.deviceToken
        return when {
            poll.status == "claimed" && screenId != null && !token.isNullOrBlank() -> {
                tokens.save(screenId, token)
                PlayerLog.i("paired as screen $screenId")
                PairPoll.Claimed(screenId, token)
            }
            poll.status == "expired" -> PairPoll.Expired
            else -> PairPoll.Pending
        }
    }

    /** GET manifest, conditional on [etag] when one is given. */
    private fun fetchManifest(etag: String?): ManifestResult {
        val b = api.authed(api.url("manifest")).get()
        etag?.let { b.header("If-None-Match", it) }
        api.http.newCall(b.build()).execute().use { r ->
            // 204: nothing is published for this screen yet.
            if (r.code == 304 || r.code == 204) return ManifestResult.NotModified
            r.ensureOk(true)
            val raw = r.body!!.string()
            return ManifestResult.Fresh(deviceJson.decodeFromString(Manifest.serializer(), raw), raw, r.header("ETag"))
        }
    }

    /**
     * Fetches the manifest (unconditionally when [force]) and stores a new one; null when the
     * server has nothing newer.
     */
    fun refreshManifest(force: Boolean): StoredManifest? {
        val stored = manifests.load()
        val result = fetchManifest(if (force) null else stored?.etag)
        if (result !is ManifestResult.Fresh) return null
        val fresh = StoredManifest(result.rawJson, result.manifest.version, result.etag)
        manifests.save(fresh)
        PlayerLog.i("manifest v${fresh.version} stored")
        return fresh
    }

    /** Sends the queued proofs in batches; sent rows leave the queue. Returns how many were sent. */
    fun flushProof(batchSize: Int = 100): Int {
        var sent = 0
        while (true) {
            val batch = proofs.peek(batchSize)
            if (batch.isEmpty()) return sent
            val body = deviceJson.encodeToString(ProofBatch.serializer(), ProofBatch(batch.map { it.second }))
                .toRequestBody(api.jsonType)
            api.http.newCall(api.authed(api.url("proof")).post(body).build()).execute().use {
                it.ensureOk(true)
            }
            proofs.remove(batch.map { it.first })
            sent += batch.size
            if (batch.size < batchSize) return sent
        }
    }

    /** Drops the pairing: token, screen id and the stored manifest. */
    fun forget() {
        tokens.clear()
        manifests.clear()
    }

    /**
     * Send one heartbeat and handle the commands it returns; returns how many
     * were executed. Throws on transport / auth failures.
     */
    suspend fun heartbeat(request: HeartbeatRequest): Int {
        val body = deviceJson.encodeToString(HeartbeatRequest.serializer(), request)
            .toRequestBody(api.jsonType)
        val httpRequest = api.authed(api.url("heartbeat")).post(body).build()
        val response = api.http.newCall(httpRequest).execute().use { raw ->
            raw.ensureOk(true)
            val text = raw.body?.string().orEmpty()
            // An empty body is read as a response with default values.
            if (text.isBlank()) {
                HeartbeatResponse()
            } else {
                deviceJson.decodeFromString(HeartbeatResponse.serializer(), text)
            }
        }
        serverManifestVersion = response.manifestVersion
        // Drop the logged errors this heartbeat has delivered.
        val sent = request.errors.size
        synchronized(PlayerLog.errors) {
            // Removes from the front as many entries as the request carried, capped at the list
            // size; errors logged since then stay.
            repeat(minOf(sent, PlayerLog.errors.size)) { PlayerLog.errors.removeFirst() }
        }
        var executed = 0
        for (dto in response.commands) {
            if (handle(dto)) executed++
        }
        return executed
    }

    /** Parse + execute + server-ack one command; false if it was a duplicate we skip. */
    suspend fun handle(dto: CommandDto): Boolean {
        synchronized(recent) {
            // The id is recorded before executing, so a command that throws still counts as
            // handled and a redelivery is skipped.
            if (!recent.add(dto.id)) return false
            // LinkedHashSet keeps insertion order, so first() is the oldest id; only the last 9
            // ids are remembered and older ones can run again.
            if (recent.size > 9) recent.remove(recent.first())
        }
        val id = dto.id
        // Type matching ignores case and surrounding whitespace.
        val command = when (dto.type.trim().lowercase()) {
            "clear_cache" -> Command.ClearCache(id)
            "set_volume" -> {
                val element = dto.args?.get("volume") ?: dto.args?.get("level")
                val primitive = element as? JsonPrimitive
                // Accepts a JSON number or a numeric string such as "55".
                val level = primitive?.doubleOrNull
                    ?: primitive?.contentOrNull?.trim()?.toDoubleOrNull()
                if (level != null && !level.isNaN()) {
                    // Fractions truncate and the range is clamped: 42.9 becomes 42, 150 becomes
                    // 100, -5 becomes 0.
                    Command.SetVolume(id, level.toInt().coerceIn(0, 100))
                } else {
                    Command.Invalid(id, dto.type)
                }
            }
            "reboot" -> Command.Reboot(id)
            "reload" -> Command.Reload(id)
            "screen_off" -> Command.ScreenOff(id)
            "screenshot" -> Command.Screenshot(id)
            "update_app" -> Command.UpdateApp(id)
            "screen_on" -> Command.ScreenOn(id)
            "restart_app" -> Command.RestartApp(id)
            else -> Command.Unknown(id, dto.type)
        }
        PlayerLog.i("command ${dto.type} ${dto.id}")
        val result = try {
            handler.execute(command)
        } catch (e: Exception) {
            PlayerLog.e("command ${dto.type} failed", e)
            // An executor exception becomes a FAILED ack instead of stopping the remaining
            // commands.
            AckResult(AckStatus.FAILED, e.message ?: e.javaClass.simpleName)
        }
        // Only POST an ack when the executor hasn't already acked the command itself.
        if (!result.serverAcked) {
            try {
                api.ack(dto.id, CommandAck(result.status.wire, result.detail))
            } catch (e: Throwable) {
                PlayerLog.e("ack ${dto.id}", e)
                // Ack failures are logged and swallowed, except revocation, which propagates out
                // of handle and heartbeat.
                if (e is DeviceRevokedException) throw e
            }
        }
        // Post-ack continuation: runs only once the ack has been attempted.
        result.afterAck?.invoke()
        return true
    }
}
