package com.belvitra.shashatna.player.ota

import com.belvitra.shashatna.player.api.model.AppLatest

/** Outcome of an OTA check. */
sealed interface OtaDecision {
    /** Verified newer build -> hand to the installer. */
    data class Install(val latest: AppLatest) : OtaDecision
    /**
     * Nothing newer is offered, or there is no release info at all.
     */
    data object UpToDate : OtaDecision
    /** Newer build offered but signature/url fails verification: never install. */
    data object BadSignature : OtaDecision
}
