/*
 * Decides in order: a build that is not newer is UpToDate, then the HTTPS check runs, then
 * signature verification. Only a build that passes both checks becomes Install.
 */
package com.belvitra.shashatna.player.ota

import com.belvitra.shashatna.player.api.model.AppLatest

object OtaPolicy {
    fun decide(
        latest: AppLatest?,
        currentVersionCode: Long,
        publicKeyBase64: String,
        requireHttps: Boolean,
    ): OtaDecision {
        if (latest == null || latest.versionCode <= currentVersionCode) return OtaDecision.UpToDate
        if (requireHttps && !latest.url.startsWith("https://")) return OtaDecision.BadSignature
        if (!OtaSignature.verify(latest, publicKeyBase64)) return OtaDecision.BadSignature
        return OtaDecision.Install(latest)
    }
}
