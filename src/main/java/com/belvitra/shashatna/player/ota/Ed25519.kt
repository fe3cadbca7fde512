/*
 * Checks Ed25519 signatures with BigInteger arithmetic modulo P. verify decodes the key and R
 * through decode and recoverX, hashes R, key and message with SHA-512, and compares [S]G with R +
 * [k]A using mul (built on add) and same. Properties initialise in textual order, so TWO, P, D and
 * SQRT_M1 must stay above G, whose recoverX call reads them.
 */
package com.belvitra.shashatna.player.ota

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Ed25519 signature check (RFC 8032, section 5.1) over BigInteger.
 *
 * Points are in extended coordinates: x = X/Z, y = Y/Z, x*y = T/Z.
 */
object Ed25519 {
    class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private val TWO = BigInteger.valueOf(2)

    /** The field prime 2^255 - 19. */
    val P: BigInteger = TWO.pow(255).subtract(BigInteger.valueOf(19))

    /** The order of the base point, 2^252 + 27742317777372353535851937790883648493. */
    val L: BigInteger = TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))

    /**
     * The curve constant d = -121665/121666 mod P, with the division done by inv.
     */
    private val D: BigInteger = BigInteger.valueOf(-121665).multiply(inv(BigInteger.valueOf(121666))).mod(P)
    private val D2: BigInteger = D.multiply(TWO).mod(P)
    /**
     * A square root of -1 mod P, which recoverX applies when its first candidate root squares to
     * -x² instead of x².
     */
    private val SQRT_M1: BigInteger = TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /** The base point: y = 4/5, x even. */
    val G: Point = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P).let { y ->
        val x = recoverX(y, 0)!!
        /**
         * x is taken even (sign 0), and T = x·y because Z = 1.
         */
        Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /**
     * Inverse by Fermat: a^(P-2) mod P; a zero input gives zero rather than an error.
     */
    private fun inv(a: BigInteger): BigInteger = a.modPow(P.subtract(TWO), P)

    /** Unsigned little-endian integer of [b]. */
    fun le(b: ByteArray): BigInteger = BigInteger(1, b.reversedArray())

    /** x of the curve point with this y and x's low bit [sign]; null when there is none. */
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        val yy = y.multiply(y)
        // x² = (y² - 1) / (d·y² + 1), from the curve equation -x² + y² = 1 + d·x²·y².
        val x2 = yy.subtract(BigInteger.ONE).multiply(inv(D.multiply(yy).add(BigInteger.ONE))).mod(P)
        // x = 0 has no odd form, so sign 1 is rejected there.
        if (x2.signum() == 0) return if (sign == 1) null else BigInteger.ZERO
        // Candidate root x2^((P+3)/8); it squares to either x2 or -x2.
        var x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
        // Neither case fits, so y is not on the curve.
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null
        // Keeps the root whose low bit equals sign; P - x flips the parity because P is odd.
        return if (x.testBit(0) != (sign == 1)) P.subtract(x) else x
    }

    /** Decodes a 32-byte point encoding; null when it is not a point on the curve. */
    fun decode(b: ByteArray): Point? {
        if (b.size != 32) return null
        // The top bit of the last byte carries x's sign, and the other 255 bits are y in
        // little-endian order.
        val sign = (b[31].toInt() shr 7) and 1
        val y = le(b.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() })
        // Only a canonical y below P is accepted.
        if (y >= P) return null
        val x = recoverX(y, sign) ?: return null
        return Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /** Point addition (RFC 8032, 5.1.4); complete, so it also doubles. */
    fun add(p: Point, q: Point): Point {
        // Terms A to H of the extended-coordinate formula; E to H stay unreduced because every
        // product built from them is reduced.
        val a = p.y.subtract(p.x).multiply(q.y.subtract(q.x)).mod(P)
        val b = p.y.add(p.x).multiply(q.y.add(q.x)).mod(P)
        val c = p.t.multiply(D2).multiply(q.t).mod(P)
        val d = p.z.multiply(TWO).multiply(q.z).mod(P)
        val e = b.subtract(a)
        val f = d.subtract(c)
        val g = d.add(c)
        val h = b.add(a)
        return Point(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
    }

    /** [k]p by double-and-add. */
    fun mul(k: BigInteger, p: Point): Point {
        var r = IDENTITY
        // Left to right over k's bits: with k = 5 (101b), r runs p, 2p, then 4p + p = 5p. With k =
        // 0, IDENTITY is returned.
        for (i in k.bitLength() - 1 downTo 0) {
            r = add(r, r)
            if (k.testBit(i)) r = add(r, p)
        }
        return r
    }

    /**
     * Projective equality by cross-multiplying, X1·Z2 = X2·Z1 and Y1·Z2 = Y2·Z1, so no Z needs
     * inverting.
     */
    private fun same(p: Point, q: Point): Boolean =
        p.x.multiply(q.z).subtract(q.x.multiply(p.z)).mod(P).signum() == 0 &&
            p.y.multiply(q.z).subtract(q.y.multiply(p.z)).mod(P).signum() == 0

    /** True iff [sig] (R || S) is a valid signature of [msg] under the raw 32-byte key [pub]. */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        val a = decode(pub) ?: return false
        val rBytes = sig.copyOfRange(0, 32)
        val r = decode(rBytes) ?: return false
        val s = le(sig.copyOfRange(32, 64))
        // S must be below L, so each signature has exactly one accepted encoding of S.
        if (s >= L) return false
        val digest = MessageDigest.getInstance("SHA-512").run {
            update(rBytes)
            update(pub)
            update(msg)
            digest()
        }
        // k is the SHA-512 digest read little-endian and reduced mod L.
        val k = le(digest).mod(L)
        return same(mul(s, G), add(r, mul(k, a)))
    }
}
