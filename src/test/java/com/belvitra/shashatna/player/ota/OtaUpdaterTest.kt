/*
 * Runs OtaUpdater against a MockWebServer that serves a mutable AppLatest offer and the build's
 * resource apk. An OkHttp interceptor rewrites the offer's https URLs to plain http. signed stores
 * an offer for the apk's own hash, signed with RFC 8032 test 1's secret, and returns the key for
 * an updater built with it; without a key, the updater is built without one. Progress is read from
 * the result's status and detail, the server's request count, and the number of PackageInstaller
 * sessions.
 */
package com.belvitra.shashatna.player.ota

import android.app.Application
import android.content.ContextWrapper
import com.belvitra.shashatna.player.api.DeviceApi
import com.belvitra.shashatna.player.api.model.AppLatest
import com.belvitra.shashatna.player.api.model.deviceJson
import com.belvitra.shashatna.player.cache.Sha256
import com.belvitra.shashatna.player.command.AckStatus
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application replaces the manifest's application class in this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OtaUpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private var offer: AppLatest? = null

    /** aapt's resource apk of this app: package com.belvitra.shashatna.player, versionCode 1. */
    private val apkFile = File("target/android/app.ap_")
    /**
     * Read when each test instance is built, so the build must have produced the file beforehand.
     */
    private val apk = apkFile.readBytes()

    // The offer's https urls reach the plain-http MockWebServer.
    private val http = OkHttpClient.Builder().addInterceptor { c ->
        c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().scheme("http").build()).build())
    }.build()

    init {
        server.dispatcher = object : Dispatcher() {
            // Unknown paths get 404. The offer is encoded afresh on every request, so a later
            // assignment to offer is what gets served.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/device/v1/app/latest" -> MockResponse().setBody(deviceJson.encodeToString(AppLatest.serializer(), offer!!))
                "/p.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After fun stop() = server.shutdown()

    private fun updater(ctx: android.content.Context = app, key: String? = null): OtaUpdater {
        val api = DeviceApi(http, { server.url("/").toString() }, { "token" })
        return if (key == null) OtaUpdater(ctx, api, http) else OtaUpdater(ctx, api, http, key)
    }

    private fun signed(versionCode: Long): String {
        // Advertised as https so the policy accepts it; the interceptor then sends it over http.
        val url = server.url("/p.apk").toString().replace("http:", "https:")
        // Passes the apk's real hash, so the signed sha256 is the apk's own.
        val (o, key) = signedOffer(versionCode, url, Sha256.ofFile(apkFile))
        offer = o
        return key
    }

    private fun installed() = app.packageManager.packageInstaller.allSessions.size

    @Test fun updateAppUnderTheEmbeddedKey() {
        // Offer 1 gives up to date; the empty signature plays no part in that answer.
        offer = AppLatest(1, "1.0.0", "https://cdn/p.apk", "ab".repeat(32), 0, "")
        assertEquals("up to date (1)", updater().checkAndInstall().detail)
        offer = offer!!.copy(versionCode = 2)
        val r = updater().checkAndInstall()
        assertEquals(AckStatus.FAILED to "signature verification failed", r.status to r.detail)
        // Refused before any download or install.
        assertEquals(2, server.requestCount)
        assertEquals(0, installed())
    }

    @Test fun apkMustCarryTheOfferedPackageAndVersion() {
        var key = signed(2)
        // The apk itself carries versionCode 1, not the offered 2.
        assertEquals("versionCode mismatch 1 != 2", updater(key = key).checkAndInstall().detail)
        // Another package name: its own version is unknown, so 2 is assumed.
        val other = object : ContextWrapper(app) { override fun getPackageName() = "com.example.other" }
        key = signed(3)
        // The detail names the apk's package, which is this app's, not the context's.
        assertEquals("package mismatch com.belvitra.shashatna.player", updater(other, key).checkAndInstall().detail)
        assertEquals(0, installed())
        // From version 0 the matching apk is handed to PackageInstaller.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 0
        key = signed(1)
        val r = updater(key = key).checkAndInstall()
        assertEquals(AckStatus.OK to "installing v1 (1)", r.status to r.detail)
        // One PackageInstaller session now exists.
        assertEquals(1, installed())
    }
}
