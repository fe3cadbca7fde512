/*
 * Verifies OTA metadata by rebuilding the signed 40-byte message from the package hash and version
 * code. It then checks an Ed25519 signature over that message with a raw public key.
 */
package com.belvitra.shashatna.player.ota

import com.belvitra.shashatna.player.api.model.AppLatest
import com.belvitra.shashatna.player.cache.Sha256
import java.nio.ByteBuffer

object OtaSignature {
    /**
     * Build the signed message: sha256 bytes (32) || versionCode:u64_BE.
     */
    fun message(sha256Hex: String, versionCode: Long): ByteArray {
        require(Sha256.isValidHex(sha256Hex)) { "sha256 must be 64 hex chars" }
        val buf = ByteBuffer.allocate(40)
        // The hex is lowercased before decoding. 32 hash bytes plus the 8-byte big-endian version
        // fill the buffer exactly.
        buf.put(Sha256.hexToBytes(sha256Hex.lowercase()))
        buf.putLong(versionCode)
        return buf.array()
    }

    fun decodeBase64(s: String): ByteArray? = Base64Compat.decode(s)

    /** True iff latest carries a valid Ed25519 signature under the raw 32-byte public key. */
    fun verify(latest: AppLatest, publicKeyBase64: String): Boolean {
        val pub = decodeBase64(publicKeyBase64)?.takeIf { it.size == 32 } ?: return false
        val sig = decodeBase64(latest.signature)?.takeIf { it.size == 64 } ?: return false
        // Checked before message(), so its require never throws here. versionCode must also be
        // positive.
        if (!Sha256.isValidHex(latest.sha256) || latest.versionCode <= 0) return false
        return Ed25519.verify(pub, message(latest.sha256, latest.versionCode), sig)
    }
}
