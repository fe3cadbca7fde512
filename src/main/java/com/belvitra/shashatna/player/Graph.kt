package com.belvitra.shashatna.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.belvitra.shashatna.player.cache.MediaDownloader
import com.belvitra.shashatna.player.data.SecureTokenStore

import com.belvitra.shashatna.player.api.DeviceApi
import com.belvitra.shashatna.player.api.EventStream
import com.belvitra.shashatna.player.api.model.DeviceInfo
import com.belvitra.shashatna.player.api.model.HeartbeatError
import com.belvitra.shashatna.player.api.model.HeartbeatRequest
import com.belvitra.shashatna.player.api.model.ProofItem
import com.belvitra.shashatna.player.cache.MediaCache
import com.belvitra.shashatna.player.cache.PosterStore
import com.belvitra.shashatna.player.command.CommandExecutor
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.data.Settings
import com.belvitra.shashatna.player.data.db.PlayerDatabase
import com.belvitra.shashatna.player.data.db.RoomCacheIndex
import com.belvitra.shashatna.player.data.db.RoomManifestStore
import com.belvitra.shashatna.player.data.db.RoomProofQueue
import com.belvitra.shashatna.player.device.DeviceInfoProvider
import com.belvitra.shashatna.player.ota.OtaUpdater
import com.belvitra.shashatna.player.power.PowerEffects
import com.belvitra.shashatna.player.sync.DeviceSession
import com.belvitra.shashatna.player.sync.SyncEngine
import com.belvitra.shashatna.player.ui.ScreenController

import java.io.File
import java.time.Instant
import java.util.HashSet
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Composition root — builds the player's dependencies and starts it; everything
 * else reaches its dependencies through it.
 */
class Graph(val app: Context) {

    /**
     * SupervisorJob keeps one failing child, such as the power loop, from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * elapsedRealtime is monotonic and counts deep sleep, so uptime is unaffected by wall-clock
     * changes.
     */
    val startedAtElapsed: Long = SystemClock.elapsedRealtime()

    /** Server URL and general settings. */
    val settings = Settings(app, 0)

    /** Device tokens — the device token authenticates every request. */
    val tokens = SecureTokenStore(app)
    /**
     * Lazy, so the database is opened on first use rather than when Graph is built.
     */
    val db by lazy { PlayerDatabase.open(app) }
    val manifests by lazy { RoomManifestStore(db.dao()) }
    val proofs by lazy { RoomProofQueue(db.dao()) }

    /** One client for everything. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The URL and token are read through lambdas on each request, so changed settings apply
     * without rebuilding the client.
     */
    val api: DeviceApi = DeviceApi(
        http = http,
        baseUrl = { settings.serverUrl },
        token = { tokens.token },
    )

    // ---- device cache (Room index + files dir) ----
    val mediaDir: File = File(app.filesDir, "media")

    val cache: MediaCache by lazy {
        MediaCache(mediaDir, RoomCacheIndex(db.dao()), MediaDownloader(http, mediaDir))
    }

    val posters by lazy {
        PosterStore(dir = File(app.filesDir, "posters"), cache = cache)
    }

    /** Device identity — shared with the heartbeat body. */
    val deviceInfo = DeviceInfoProvider(app)

    /** Hardware tier, detected once. */
    val deviceClass = detectDeviceClass(app)

    /** The visible session (see [ScreenController]). */
    val controller = ScreenController(this)

    /** The physical end of the power lever (see [PowerEffects]). */
    val powerEffects = PowerEffects(app, settings)

    val ota by lazy { OtaUpdater(app, api, http) }

    val executor by lazy { CommandExecutor(app, this) }

    val session by lazy { DeviceSession(api, tokens, manifests, proofs, executor) }

    private val events by lazy { EventStream(http, api) }

    val engine: SyncEngine by lazy {
        SyncEngine(
            session = session,
            events = events,
            deviceInfo = {
                val ctx = deviceInfo.ctx
                val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                // TV when the UI mode says so or the leanback feature is present
                val isTv = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                val dc = detectDeviceClass(ctx)
                DeviceInfo(
                    Build.MODEL,
                    Build.MANUFACTURER,
                    Build.VERSION.RELEASE,
                    Build.VERSION.SDK_INT,
                    deviceInfo.resolution(),
                    deviceInfo.storageFreeMb(),
                    deviceInfo.localIp(),
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE.toLong(),
                    deviceInfo.isDeviceOwner(),
                    isTv,
                    dc.totalRamMb,
                    dc.lowRam,
                    Build.HARDWARE + "/" + Build.BOARD,
                    Build.VERSION.SDK_INT,
                )
            },
            heartbeatBody = { manifestVersion -> heartbeatBody(manifestVersion) },
            claimUrlFor = { code -> settings.serverUrl.trimEnd('/') + "/pair/" + code },
            onManifest = { _, new ->
                controller.onManifest(new.manifest)
                PlayerApp.enqueue(app)
            },
            manifests = manifests,
        )
    }

    /** The one place a heartbeat body is built. */
    private fun heartbeatBody(manifestVersion: Long?): HeartbeatRequest {
        // Uptime below is in whole seconds since this Graph was built; 125,400 ms elapsed reports
        // 125.
        val slots = controller.current
        // Prefers the "main" slot, otherwise any slot; null when there are no slots.
        val pick = slots["main"] ?: slots.values.firstOrNull()
        return HeartbeatRequest(
            BuildConfig.VERSION_NAME,
            manifestVersion,
            pick,
            deviceInfo.storageFreeMb(),
            (SystemClock.elapsedRealtime() - startedAtElapsed) / 1000,
            runCatching { cache.cachedBytes() }.getOrDefault(0L),
            synchronized(PlayerLog.errors) { PlayerLog.errors.toList() },
            BuildConfig.VERSION_CODE.toLong(),
            if (controller.screenOff.value) "off" else "on",
            controller.volume.value,
            controller.pendingDownloads,
            controller.powerState.value.wire,
        )
    }

    /** Queues a proof item in the background; a failed write is never fatal. */
    fun recordProof(item: ProofItem) {
        scope.launch {
            // Any failure from the write is dropped here and never reaches the scope.
            runCatching { proofs.add(item) }
        }
    }

    @Volatile private var started = false

    fun start() {
        // Idempotent — starts once per process.
        synchronized(this) {
            // Check and set happen under one lock, so concurrent callers cannot both pass; every
            // later call returns here.
            if (started) return
            started = true
        }
        // Log lines are routed through android.util.Log.
        PlayerLog.sink = { level, line ->
            when (level) {
                'E' -> Log.e("Shashatna", line)
                'W' -> Log.w("Shashatna", line)
                else -> Log.i("Shashatna", line)
            }
        }

        // Surface the previous crash into the next heartbeat's errors[];
        // cleared once it has been queued.
        settings.p.getString("pending_crash", null)?.let { trace ->
            synchronized(PlayerLog.errors) {
                // nl must be above 0: a trace starting with a newline is sent whole as the message
                // with no stack. The message is capped at 2000 chars and the stack at 8000.
                val nl = trace.indexOf('\n')
                PlayerLog.errors.addLast(
                    HeartbeatError(
                        at = Instant.now().toString(),
                        message = (if (nl > 0) trace.substring(0, nl) else trace)
                            .take(2000),
                        detail = if (nl > 0) trace.substring(nl + 1).take(8000) else null,
                    ),
                )
                // Keeps at most 20 errors, dropping the oldest first.
                while (PlayerLog.errors.size > 20) {
                    PlayerLog.errors.removeFirst()
                }
            }
            // commit(): written synchronously, unlike apply().
            settings.p.edit().putString("pending_crash", null).commit()
        }

        // Boot banner at INFO — version, device, RAM tier and screen.
        PlayerLog.i(
            "start ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) on " +
                "${Build.MANUFACTURER} ${Build.MODEL} " +
                "(${Build.HARDWARE}/${Build.BOARD}) " +
                "Android ${Build.VERSION.RELEASE} " +
                "API ${Build.VERSION.SDK_INT}, " +
                "RAM ${deviceClass.totalRamMb} MB${if (deviceClass.lowRam) " (low-RAM mode)" else ""}, " +
                "screen ${deviceInfo.resolution()}",
        )

        // Power state changes go to the effects; the controller
        // evaluates on its 15 s grid.
        controller.onPowerChanged = powerEffects::onChanged
        // An override restored from storage was applied before the lever was attached.
        powerEffects.onChanged(com.belvitra.shashatna.player.power.PowerState.ON, controller.powerState.value)
        scope.launch {
            while (true) {
                // Runs before the first delay, so power is evaluated as soon as start() runs.
                controller.evaluatePower()
                val period = 15000L
                // Sleeps to the next wall-clock multiple of 15 s rather than a fixed 15 s, so
                // ticks stay on the grid; at 12,300 ms past a boundary it waits 2,700 ms.
                delay(period - System.currentTimeMillis() % period)
            }
        }

        // Reconcile the cache index with the files on disk; rows whose
        // file is gone are dropped. Heavy FS I/O — off the main thread.
        scope.launch(Dispatchers.IO) {
            val ready = HashSet<String>()
            // Scans every index row on each start, with file stat calls per row.
            for (entry in cache.index.all()) {
                val file = File(cache.dir, entry.sha256)
                // verified == fully downloaded; partials stay on disk
                // but are NOT ready.
                if (entry.verified && file.isFile && file.length() == entry.sizeBytes) {
                    ready.add(entry.sha256)
                    continue
                }
                // Only a missing file drops its row; a present file that is unverified or the
                // wrong size keeps its row on disk but is left out of ready.
                if (!file.isFile) cache.index.delete(entry.sha256)
            }
            // The set is built locally and assigned once, so readers see either the old set or the
            // complete new one, never a half-filled one.
            cache.ready = ready
            controller.contentChanged()

            // Rebuild the in-memory manifest before the engine runs.
            manifests.load()?.let { controller.onManifest(it.manifest) }
            PlayerApp.enqueue(app)
            // The engine is built lazily on first access, here on the IO dispatcher after the
            // cache and manifest are in place.
            engine.run()
        }
    }
}
