package com.belvitra.shashatna.player.cache

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.text.Regex

/**
 * Streaming SHA-256 helpers.
 */
object Sha256 {
    private val HEX = Regex("^[0-9a-f]{64}$")

    /**
     * Upper-case input is accepted because it is lowercased before matching.
     */
    fun isValidHex(hex: String?): Boolean = hex != null && HEX.matches(hex.lowercase())

    fun of(input: FileInputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
        // The 32 digest bytes become 64 lower-case hex characters, the form isValidHex accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun ofFile(file: File): String = file.inputStream().use { of(it) }

    /** Each pair of hex chars becomes one byte: 64 chars give 32 bytes. */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** True iff [file]'s content hashes to [sha]. */
    fun verify(file: File, sha: String): Boolean = ofFile(file).equals(sha, ignoreCase = true)
}
