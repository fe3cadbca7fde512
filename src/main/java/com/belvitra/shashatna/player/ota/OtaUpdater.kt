/*
 * Checks the server's newest release against the running versionCode, verifies its Ed25519
 * signature over a 40-byte message built from the apk hash and versionCode, downloads the apk into
 * the ota directory and hands it to PackageInstaller. checkAndInstall drives this whole path and
 * turns every outcome into an AckResult. It uses currentVersionCode for the comparison and calls
 * install only after the downloaded archive's package name and versionCode match the release. The
 * ota directory is shared by the downloader and the leftover cleanup, so cleanup runs before each
 * download.
 */
package com.belvitra.shashatna.player.ota

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.belvitra.shashatna.player.BuildConfig
import com.belvitra.shashatna.player.api.DeviceApi
import com.belvitra.shashatna.player.api.model.MediaFile
import com.belvitra.shashatna.player.cache.DownloadResult
import com.belvitra.shashatna.player.cache.MediaDownloader
import com.belvitra.shashatna.player.cache.Sha256
import com.belvitra.shashatna.player.command.AckResult
import com.belvitra.shashatna.player.command.AckStatus
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.service.InstallResultReceiver
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import com.belvitra.shashatna.player.ota.OtaSignature.decodeBase64
import okhttp3.OkHttpClient

/**
 * Self-update.
 *
 * Asks the server for the latest release, accepts it only over https and with a valid Ed25519
 * signature over (sha256, versionCode), downloads the apk into `filesDir/ota`, checks sha256,
 * package name and versionCode, then hands it to `PackageInstaller`.
 */
class OtaUpdater(
    val ctx: Context,
    val api: DeviceApi,
    http: OkHttpClient,
    /** Raw 32-byte Ed25519 key, base64: the embedded one unless a test passes another. */
    val publicKeyBase64: String = BuildConfig.OTA_PUBLIC_KEY,
) {
    /**
     * Directory the downloader writes into; checkAndInstall deletes every file here whose name
     * does not start with the lowercase sha256 of the release being installed.
     */
    val dir = File(ctx.filesDir, "ota")
    val downloader = MediaDownloader(http, dir)

    /**
     * Returns OK when up to date or once the session is committed, and FAILED on any fetch,
     * signature, download, archive or install error. Exceptions from appLatest and install are
     * caught here, while the installer's own result arrives later through the broadcast rather
     * than in this return value.
     */
    fun checkAndInstall(): AckResult {
        val latest = try {
            api.appLatest()
        } catch (e: Exception) {
            return AckResult(AckStatus.FAILED, "app/latest: ${e.message}")
        }

        val current = currentVersionCode()
        // Each early return labels the run result. A null release, or one not newer than current
        // (latest 57 against current 57), is UpToDate; a non-https url, a key not 32 bytes, a
        // signature not 64 bytes, bad hex or a non-positive versionCode are all BadSignature.
        val decision: OtaDecision = run {
            if (latest == null || latest.versionCode <= current) return@run OtaDecision.UpToDate
            if (!latest.url.startsWith("https://")) return@run OtaDecision.BadSignature
            val publicKey = decodeBase64(publicKeyBase64)?.takeIf { it.size == 32 }
                ?: return@run OtaDecision.BadSignature
            val signature = decodeBase64(latest.signature)?.takeIf { it.size == 64 }
                ?: return@run OtaDecision.BadSignature
            if (!Sha256.isValidHex(latest.sha256) || latest.versionCode <= 0L) return@run OtaDecision.BadSignature

            // Signed message: the 32 raw sha256 bytes followed by the big-endian versionCode.
            val sha256Hex = latest.sha256
            require(Sha256.isValidHex(sha256Hex)) { "sha256 must be 64 hex chars" }
            val hex = sha256Hex.lowercase(Locale.ROOT)
            require(hex.length % 2 == 0) { "odd hex length" }
            // Each pair of hex chars becomes one byte, so 64 chars give 32 bytes; for example "ff"
            // parses to 255, which toByte turns into -1.
            val hash = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            // The 32 hash bytes plus an 8-byte long fill exactly 40 bytes. ByteBuffer's default
            // big-endian order writes versionCode 7 as seven zero bytes followed by 0x07.
            val message = ByteBuffer.allocate(40).put(hash).putLong(latest.versionCode).array()

            // Ed25519: accept when [S]B == R + [k]A, with k = SHA-512(R || A || M) mod L.
            if (publicKey.size != 32 || signature.size != 64) return@run OtaDecision.BadSignature
            val a = Ed25519.decode(publicKey) ?: return@run OtaDecision.BadSignature
            val rBytes = signature.copyOfRange(0, 32)
            val r = Ed25519.decode(rBytes) ?: return@run OtaDecision.BadSignature
            val s = Ed25519.le(signature.copyOfRange(32, 64))
            // The second half of the signature is refused at or above Ed25519.L before any point
            // arithmetic runs.
            if (s >= Ed25519.L) return@run OtaDecision.BadSignature
            // The hash input order of R bytes, then public key, then message must match the
            // signer's; changing it changes k, and every valid signature would then fail.
            val digest = MessageDigest.getInstance("SHA-512").run {
                update(rBytes)
                update(publicKey)
                update(message)
                digest()
            }
            val k = Ed25519.le(digest).mod(Ed25519.L)
            // Both sides stay projective, so they are compared by cross-multiplying with the other
            // side's z instead of being normalised first.
            val lhs = Ed25519.mul(s, Ed25519.G)
            val rhs = Ed25519.add(r, Ed25519.mul(k, a))
            // Projective points are equal when x1*z2 == x2*z1 and y1*z2 == y2*z1 (mod P).
            if (lhs.x.multiply(rhs.z).subtract(rhs.x.multiply(lhs.z)).mod(Ed25519.P).signum() == 0 &&
                lhs.y.multiply(rhs.z).subtract(rhs.y.multiply(lhs.z)).mod(Ed25519.P).signum() == 0
            ) OtaDecision.Install(latest) else OtaDecision.BadSignature
        }

        val install = when (decision) {
            OtaDecision.UpToDate ->
                return AckResult(AckStatus.OK, "up to date (${currentVersionCode()})", null)
            OtaDecision.BadSignature -> {
                PlayerLog.e("OTA rejected: bad signature or insecure url (v${latest?.versionCode})", null)
                return AckResult(AckStatus.FAILED, "signature verification failed")
            }
            is OtaDecision.Install -> decision
        }

        // d is the verified release; its url, sha256, size and versionCode drive the download and
        // the archive checks below.
        val d = install.latest

        // Remove leftovers from earlier downloads; keep only files for this apk.
        dir.listFiles()
            ?.filterNot { it.name.startsWith(d.sha256.lowercase()) }
            ?.forEach { it.delete() }

        // A HashMismatch ends the update with FAILED, as does Failed, whose reason is copied into
        // the ack text.
        val r = downloader.download(
            MediaFile(d.url, d.sha256, d.size, "application/vnd.android.package-archive"),
        )

        val ok = when (r) {
            is DownloadResult.HashMismatch -> return AckResult(AckStatus.FAILED, "apk sha256 mismatch")
            is DownloadResult.Failed -> return AckResult(AckStatus.FAILED, "download: ${r.reason}")
            is DownloadResult.Ok -> r
        }

        // A downloaded file is untrusted input. Refuse to install anything whose package name or
        // versionCode doesn't match what /app/latest claimed, before touching PackageInstaller.
        val archiveInfo = ctx.packageManager.getPackageArchiveInfo(ok.file.absolutePath, 0)
            ?: return AckResult(AckStatus.FAILED, "not an apk")
        if (archiveInfo.packageName != ctx.packageName)
            return AckResult(AckStatus.FAILED, "package mismatch ${archiveInfo.packageName}")
        // Before API 28 only the int versionCode exists, so it is widened to Long to compare with
        // the signed value.
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            archiveInfo.longVersionCode else @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
        if (archiveCode != d.versionCode)
            return AckResult(AckStatus.FAILED, "versionCode mismatch $archiveCode != ${d.versionCode}")

        // Anything install throws, whether an IOException from session I/O or another platform
        // exception, becomes a FAILED ack with its message.
        return try {
            install(ok.file)
            PlayerLog.i("OTA ${d.versionName} (${d.versionCode}) handed to PackageInstaller")
            AckResult(AckStatus.OK, "installing ${d.versionName} (${d.versionCode})", null)
        } catch (e: Exception) {
            PlayerLog.e("OTA install", e)
            AckResult(AckStatus.FAILED, "install: ${e.message}")
        }
    }

    /**
     * Reads this app's installed versionCode the same way as the archive check. If the lookup
     * throws, 2 is returned, so any release above 2 counts as newer.
     */
    fun currentVersionCode(): Long = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode
            else @Suppress("DEPRECATION") it.versionCode.toLong()
        }
    } catch (e: Throwable) { 2 }

    @Throws(IOException::class)
    fun install(apk: File) {
        val installer = ctx.packageManager.packageInstaller
        // A full install for this package name replaces the running app with the written apk.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(ctx.packageName)
                // From API 31 the install may proceed without a confirmation prompt where allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }

        // The session id doubles as the PendingIntent request code, so each session gets its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
        val id = installer.createSession(params)
        installer.openSession(id).use { s ->
            s.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync runs before the write stream closes so the bytes reach storage before
                // commit.
                s.fsync(out)
            }
            // FLAG_MUTABLE is needed from API 31 because the installer adds status extras to the
            // intent it delivers to InstallResultReceiver.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(
                ctx, id, Intent(ctx, InstallResultReceiver::class.java), flags)
            // commit returns at once; the outcome reaches InstallResultReceiver through this
            // sender, and the session is closed when use ends.
            s.commit(pi.intentSender)
        }
    }
}
