/*
 * JSON body that starts pairing; the required deviceInfo is written under the key device_info.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairStartRequest(
    @SerialName("device_info") val deviceInfo: DeviceInfo,
)
