/*
 * Checks the OTA signing rules against a signer built here from the Ed25519 helpers. sign derives
 * the RFC 8032 public key and a 64-byte R plus S signature from a 32-byte secret. The first test
 * pins sign and Ed25519.verify to the published vectors, and signedOffer uses sign to cover
 * OtaSignature.message of an offer's sha256 and version code. The remaining tests run
 * OtaPolicy.decide and OtaSignature.verify on offers altered one field at a time, and Base64Compat
 * on both alphabets.
 */
package com.belvitra.shashatna.player.ota

import com.belvitra.shashatna.player.api.model.AppLatest
import com.belvitra.shashatna.player.cache.Sha256
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** RFC 8032 section 7.1 tests 1-3: secret, public key, message, signature. */
val RFC8032 = listOf(
    listOf("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60",
        "d7502bc03170e799ae455f111530d770c58e34cc7ea130c80130f324cf2d3796", "",
        "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"),
    listOf("4ccd089b28ff96da9db6c346ec114e0f5b8a319f35aba624da8cf6ed4fb8a6fb",
        "3d4c75493b44d9cc4aa634042807dea7179273ed2cc7aa6f7f939ee1f1ae05f7", "72",
        "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00"),
    listOf("c5aa8df43f9f837bedb7442f31dcb7b166d38535076f094b85ce3a2e0b4458f7",
        "fc5935878e42446306ee6e2a364008db80f78ca9c2765697ea0b96cc85b84a63", "af82",
        "6291d657deec24024827e69c3abe01a30ce548a284743a445e3680d7db5ac3ac18ff9b538d16f290ae67f760984dc6594a7c15e9716ed28dc027beceea1ec40a"),
).map { v -> v.map { Sha256.hexToBytes(it) } }

/**
 * Hashes the parts in order, as one concatenated input.
 */
fun sha512(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-512").run { parts.forEach { update(it) }; digest() }

/**
 * Little-endian: byte i holds bits 8i to 8i+7, because toByte keeps only the low eight bits; bits
 * from 256 up are dropped.
 */
fun le32(n: BigInteger) = ByteArray(32) { n.shiftRight(8 * it).toByte() }

/**
 * Points carry a z coordinate, so x and y are first divided by z mod P. The encoding is y, with
 * x's low bit stored as the top bit of byte 31.
 */
fun encode(p: Ed25519.Point): ByteArray {
    val zi = p.z.modInverse(Ed25519.P)
    val b = le32(p.y.multiply(zi).mod(Ed25519.P))
    if (p.x.multiply(zi).mod(Ed25519.P).testBit(0)) b[31] = (b[31].toInt() or 0x80).toByte()
    return b
}

/** RFC 8032 5.1.5-5.1.6 key and signature from a 32-byte secret: the tests' signer (the player only verifies). */
fun sign(secret: ByteArray, msg: ByteArray): Pair<ByteArray, ByteArray> {
    val h = sha512(secret)
    // Clamps the first half of the hash: clears the low three bits and the top bit, and sets bit
    // 254.
    val a = Ed25519.le(h.copyOf(32).also { it[0] = (it[0].toInt() and 248).toByte(); it[31] = (it[31].toInt() and 127 or 64).toByte() })
    val pub = encode(Ed25519.mul(a, Ed25519.G))
    // The nonce comes from the hash's second half and the message, reduced mod L.
    val r = Ed25519.le(sha512(h.copyOfRange(32, 64), msg)).mod(Ed25519.L)
    val rEnc = encode(Ed25519.mul(r, Ed25519.G))
    val k = Ed25519.le(sha512(rEnc, pub, msg)).mod(Ed25519.L)
    // S = r + k·a mod L; returns the public key, and R followed by S as 64 bytes.
    return pub to rEnc + le32(r.add(k.multiply(a)).mod(Ed25519.L))
}

/** An offer signed with RFC 8032 test 1's secret; returns it with the base64 public key. */
fun signedOffer(versionCode: Long, url: String, sha: String = "ab".repeat(32)): Pair<AppLatest, String> {
    // Signs the message built from both the sha256 and the version code, so changing either one
    // breaks verification.
    val (pub, sig) = sign(RFC8032[0][0], OtaSignature.message(sha, versionCode))
    val b64 = Base64.getEncoder()
    return AppLatest(versionCode, "v$versionCode", url, sha, 0, b64.encodeToString(sig)) to b64.encodeToString(pub)
}

class OtaRulesTest {
    @Test fun rfc8032VectorsVerifyAndAFlippedBitFails() {
        for ((secret, pub, msg, sig) in RFC8032) {
            val (p, s) = sign(secret, msg)
            assertArrayEquals(pub, p)
            assertArrayEquals(sig, s)
            assertTrue(Ed25519.verify(pub, msg, sig))
            // Bits 0 and 255 are the ends of R; bits 256 and 511 are the ends of S.
            for (bit in listOf(0, 255, 256, 511)) {
                // 1 shl bit % 8 reads as 1 shl (bit % 8), since % binds tighter than the infix
                // shl.
                val bad = sig.copyOf().also { it[bit / 8] = (it[bit / 8].toInt() xor (1 shl bit % 8)).toByte() }
                assertFalse(Ed25519.verify(pub, msg, bad))
            }
            assertFalse(Ed25519.verify(pub, msg + byteArrayOf(1), sig))
            // A public key with its first byte incremented must reject the same signature.
            assertFalse(Ed25519.verify(pub.copyOf().also { it[0] = (it[0] + 1).toByte() }, msg, sig))
        }
    }

    @Test fun policyInstallsOnlyANewerSignedHttpsOffer() {
        val (offer, key) = signedOffer(5, "https://cdn/p.apk")
        // Offer 5 over installed version 4 is installed.
        assertEquals(OtaDecision.Install(offer), OtaPolicy.decide(offer, 4, key, true))
        // Equal or older versions are up to date, however well signed.
        assertEquals(OtaDecision.UpToDate, OtaPolicy.decide(offer, 5, key, true))
        // No offer at all also counts as up to date.
        assertEquals(OtaDecision.UpToDate, OtaPolicy.decide(null, 4, key, true))
        // http is refused as a bad signature.
        val (plain, _) = signedOffer(5, "http://cdn/p.apk")
        assertEquals(OtaDecision.BadSignature, OtaPolicy.decide(plain, 4, key, true))
        // The signature binds the version code and the sha256.
        assertEquals(OtaDecision.BadSignature, OtaPolicy.decide(offer.copy(versionCode = 6), 4, key, true))
        assertEquals(OtaDecision.BadSignature, OtaPolicy.decide(offer.copy(sha256 = "cd".repeat(32)), 4, key, true))
        // An empty signature is refused too.
        assertEquals(OtaDecision.BadSignature, OtaPolicy.decide(offer.copy(signature = ""), 4, key, true))
    }

    @Test fun sAtOrAboveLFails() {
        val (offer, key) = signedOffer(5, "https://cdn/p.apk")
        val sig = Base64.getDecoder().decode(offer.signature)
        // S + L verifies the same equation; only the S < L rule refuses it.
        val s = Ed25519.le(sig.copyOfRange(32, 64)).add(Ed25519.L)
        // S is below L, which is just above 2^252, so S + L stays under 2^253 and still fits in
        // le32's 32 bytes.
        val malleable = Base64.getEncoder().encodeToString(sig.copyOf(32) + le32(s))
        assertFalse(OtaSignature.verify(offer.copy(signature = malleable), key))
        // The untouched offer verifies, so the failure above comes from S alone.
        assertTrue(OtaSignature.verify(offer, key))
    }

    @Test fun base64OfBothAlphabets() {
        val (offer, key) = signedOffer(5, "https://cdn/p.apk")
        val raw = Base64.getDecoder().decode(offer.signature)
        // The URL-safe alphabet without padding must verify as well.
        val url = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        assertTrue(OtaSignature.verify(offer.copy(signature = url), key))
        assertArrayEquals(byteArrayOf(-5, -1), Base64Compat.decode("+/8="))
        // The same two bytes, in URL-safe form without padding.
        assertArrayEquals(byteArrayOf(-5, -1), Base64Compat.decode("-_8"))
        assertNull(Base64Compat.decode("a*b="))
        // A non-ASCII character also yields null rather than throwing.
        assertNull(Base64Compat.decode("é"))
    }
}
