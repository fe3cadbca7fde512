package com.belvitra.shashatna.player.api

import com.belvitra.shashatna.player.api.model.ApiErrorBody
import com.belvitra.shashatna.player.api.model.AppLatest
import com.belvitra.shashatna.player.api.model.CommandAck
import com.belvitra.shashatna.player.api.model.deviceJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Device-facing REST client: app updates and command acks. Stateless over an
 * [OkHttpClient]; the base URL and token are read on every call.
 */
class DeviceApi(
    val http: OkHttpClient,
    val baseUrl: () -> String,
    val token: () -> String?,
) {
    val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Acknowledges the command [commandId] with [ack]. */
    fun ack(commandId: String, ack: CommandAck) {
        val body = deviceJson.encodeToString(CommandAck.serializer(), ack).toRequestBody(jsonType)
        val req = authed(url("commands/$commandId/ack")).post(body).build()
        http.newCall(req).execute().use { it.ensureOk(revokeOn401 = true) }
    }

    /** `null` when the control plane has no app build published (204 or 404). */
    fun appLatest(): AppLatest? {
        val req = authed(url("app/latest")).get().build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 204 || resp.code == 404) return null
            resp.ensureOk(revokeOn401 = true)
            return deviceJson.decodeFromString(
                AppLatest.serializer(),
                resp.body!!.string(),
            )
        }
    }

    fun authed(url: String): Request.Builder {
        val b = Request.Builder().url(url)
        token()?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * Outer spaces and trailing slashes on the base and a leading slash on the path are dropped,
     * so one slash joins each part.
     */
    fun url(path: String): String =
        baseUrl().trim().trimEnd('/') + "/api/device/v1/" + path.trimStart('/')

    companion object {
        /** Throw a typed [ApiException]; surface a 401 as [DeviceRevokedException] when [revokeOn401] is set. */
        fun Response.ensureOk(revokeOn401: Boolean) {
            if (isSuccessful) return
            // The error body is read best effort: a missing or unreadable body becomes an empty
            // string, the decode below then fails and the code stays null.
            val raw = runCatching { body?.string() }.getOrNull().orEmpty()
            val code = runCatching { deviceJson.decodeFromString(ApiErrorBody.serializer(), raw).effectiveCode }.getOrNull()
            if (revokeOn401 && this.code == 401) {
                throw DeviceRevokedException(code ?: "UNAUTHORIZED")
            }
            // With no error code the message is just "HTTP 500"; trim drops the trailing space.
            throw ApiException(this.code, code, "HTTP ${this.code} ${code.orEmpty()}".trim())
        }
    }
}
