package com.belvitra.shashatna.player.ui

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.R
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.Playlist
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.device.VideoCaps
import com.belvitra.shashatna.player.playlist.ItemKind
import com.belvitra.shashatna.player.playlist.Items
import com.belvitra.shashatna.player.playlist.PlaylistEngine
import com.belvitra.shashatna.player.playlist.VideoZonePolicy
import com.belvitra.shashatna.player.playlist.WidgetConfig
import com.belvitra.shashatna.player.schedule.Dates
import com.belvitra.shashatna.player.schedule.Resolution
import com.belvitra.shashatna.player.schedule.ScheduleResolver
import com.belvitra.shashatna.player.ui.widgets.WidgetView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
fun PlaybackScreen(g: Graph, manifest: Manifest) {
    // Re-resolve every 15s, aligned to the wall clock.
    val resolution = remember(manifest) {
        // Resolved at once so the first frame already shows the right state, before the effect's
        // first pass.
        mutableStateOf(ScheduleResolver.resolve(manifest, Instant.now()))
    }
    LaunchedEffect(manifest) {
        while (true) {
            resolution.value = ScheduleResolver.resolve(manifest, Instant.now())
            val period = 15_000L
            val now = System.currentTimeMillis()
            // Waits until the next multiple of 15 s on the wall clock. For example, at 12_300 ms
            // into a period it waits 2_700 ms. The wait is always between 1 and 15_000 ms, so the
            // loop never spins, and two screens re-resolve at nearly the same instant.
            val waitMs = period - (now % period)
            delay(waitMs)
        }
    }

    when (val res = resolution.value) {
        is Resolution.EmergencyMessage -> EmergencyView(res.emergency)
        is Resolution.Content -> LayoutView(g, manifest, res)
        Resolution.Idle -> CenterMessage(stringResource(R.string.no_content), stringResource(R.string.no_content_hint))
    }
}

@Composable
fun LayoutView(g: Graph, manifest: Manifest, r: Resolution.Content) {
    val zone = Dates.zone(manifest.screen.timezone)
    val context = LocalContext.current
    // The 4K toggle sends a reload: reading the tick here reads the setting again.
    g.controller.reloadTick.collectAsState().value
    val maxHeight = VideoCaps.maxHeight(g.settings.allow4k, manifest.screen.videoMaxHeight)

    // Exactly one zone gets the shared player; VideoZonePolicy picks it.
    val videoZone = remember(r.layout, r.zonePlaylists, manifest.playlists) {
        VideoZonePolicy.pick(r.layout.zones, r.zonePlaylists, manifest.playlists)
    }
    // Keyed by layout + cap so a cap change rebuilds the player.
    val video = remember(r.layout.id, maxHeight) {
        LayoutVideo(context, g.deviceClass, maxHeight)
    }
    // Releases the player when the layout or cap replaces it, or when the screen leaves
    // composition.
    DisposableEffect(video) { onDispose { video.release() } }

    // Zone coordinates are always laid out left-to-right, whatever the text direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            with(ZoneLayoutContent(r, manifest, g, zone, videoZone, video, maxHeight)) { Content() }
        }
    }
}

@Composable
fun ZonePlayer(
    g: Graph,
    zoneId: String,
    playlist: Playlist?,
    zone: ZoneId,
    manifest: Manifest,
    video: LayoutVideo?,
    videoMaxHeight: Int,
) {
    val reloadTick by g.controller.reloadTick.collectAsState()
    val contentTick by g.controller.contentTick.collectAsState()
    val volume by g.controller.volume.collectAsState()
    val slot = remember(zoneId) { mutableStateOf<Slot>(Slot(null, "none")) }
    val cycle = remember(zoneId) { mutableIntStateOf(0) }
    val videoEnded = remember(zoneId) { mutableStateOf(CompletableDeferred<Unit>()) }
    // Long-running effects call playable(); this makes them see the newest playlist rather than
    // the one captured at launch.
    val currentPlaylist = rememberUpdatedState(playlist)

    fun playable(): List<PlaylistItem> {
        val now = LocalDateTime.now(zone)
        return PlaylistEngine.playable(
            currentPlaylist.value, now, g.cache::isReady,
            video != null, videoMaxHeight,
        )
    }

    // A content change may have removed the item on screen; if so, restart
    // from the top of the fresh list.
    LaunchedEffect(playlist, contentTick) {
        val list = playable()
        // Keeps the item on screen if it survived the change, so a content refresh does not
        // restart playback.
        if (slot.value.item != null && list.contains(slot.value.item)) return@LaunchedEffect
        val next = list.firstOrNull()
        // A completed deferred stays completed, so each new item needs a fresh one. Otherwise an
        // end signal from the previous video would end the next one at once.
        videoEnded.value = CompletableDeferred()
        slot.value = Slot(next, next?.id ?: "none")
        cycle.intValue += 1
    }

    // A reload restarts from the top with a forced key; only for tick > 0,
    // never at startup.
    LaunchedEffect(reloadTick) {
        if (reloadTick > 0) {
            val next = playable().firstOrNull()
            videoEnded.value = CompletableDeferred()
            // The "#r" suffix makes the key new even for the same item, so a reload always
            // rebuilds the view.
            slot.value = Slot(next, "${next?.id ?: "none"}#r$reloadTick")
            cycle.intValue += 1
        }
    }

    // Each change of cycle cancels this effect and starts it again. That includes the increment at
    // the end of this block, which makes it loop. The content and reload effects interrupt a
    // running wait this way.
    LaunchedEffect(cycle.intValue) {
        val item = slot.value.item ?: return@LaunchedEffect
        val kind = Items.kind(item)
        val startedAt = Instant.now()
        // For example, VIDEO is reported as "video".
        g.controller.itemStarted(zoneId, playlist?.id, item, kind.name.lowercase(), startedAt)

        // The display wait starts only after the preload returns. The preload runs on the IO
        // dispatcher so the main thread stays free.
        withContext(Dispatchers.IO) { preloadItem(item, g) }

        // Preload the next video into the shared player while this item shows.
        val nextNow = playable()
        val next = nextNow.getOrNull(PlaylistEngine.nextIndex(nextNow, item.id))
        // Skipping the current item's id avoids preloading a video into the player over itself.
        if (video != null && next != null && next.id != item.id && Items.kind(next) == ItemKind.VIDEO) {
            val nf = Items.files(next).firstOrNull()
            if (nf != null) video.preloadNext(nf.sha256, g.cache.fileFor(nf.sha256))
        }

        val declared = Items.durationMs(item)
        if (kind == ItemKind.VIDEO) {
            // Advance on the video's natural end, bounded by a safety timeout.
            val bound = declared ?: ((item.media?.durationMs ?: 0L) + 15_000L)
                .coerceAtLeast(30_000L)
                .coerceAtMost(14_400_000L)
            // A timeout returns null and the item advances the same way as on a natural end.
            withTimeoutOrNull(bound) { videoEnded.value.await() }
        } else {
            delay(declared ?: 10_000L)
        }

        g.controller.itemEnded(zoneId, item, startedAt, Instant.now())

        // The list may have changed while this item showed; find the next
        // item on the current list.
        val nowList = playable()
        val nextAfter = nowList.getOrNull(PlaylistEngine.nextIndex(nowList, item.id))
        videoEnded.value = CompletableDeferred()
        slot.value = Slot(
            nextAfter,
            if (nextAfter?.id == item.id) slot.value.key else "${nextAfter?.id ?: "none"}#${cycle.intValue}",
        )
        cycle.intValue += 1
    }

    val on = slot.value.item
    // With no item the cycle effect returns at once. Nothing advances until the content or reload
    // effect sets a new slot.
    if (on == null) {
        Box(Modifier.fillMaxSize().background(Color.Black))
        return
    }
    val duration = if (on.transition.equals("none", ignoreCase = true)) 0 else 700

    AnimatedContent(
        targetState = slot.value,
        transitionSpec = {
            if (duration == 0) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                fadeIn(animationSpec = tween(duration)) togetherWith fadeOut(animationSpec = tween(duration))
            }
        },
        label = "zone-$zoneId",
        // Slots are told apart by key, so a repeated item keeps its view.
        contentKey = { it.key },
    ) { s ->
        val item = s.item
        if (item != null) {
            // Completing a deferred that is already complete returns false and does nothing, so
            // repeated end signals are harmless.
            ItemView(g, item, video, volume, cycle.intValue, manifest) { videoEnded.value.complete(Unit) }
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black))
        }
    }
}

@Composable
private fun ItemView(g: Graph, item: PlaylistItem, video: LayoutVideo?, volume: Int, cycle: Int, manifest: Manifest, onEnded: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        when (Items.kind(item)) {
            ItemKind.IMAGE -> Items.files(item).firstOrNull()?.let { ImageFile(g.cache.fileFor(it.sha256), lowRam = g.deviceClass.lowRam) }
            ItemKind.PDF -> PdfPages(g, item)
            ItemKind.VIDEO -> {
                if (video != null) {
                    // An item with no file leaves the black box empty.
                    val f = Items.files(item).firstOrNull() ?: return@Box
                    VideoItem(video, f.sha256, g.cache.fileFor(f.sha256), volume, cycle, onEnded)
                }
            }
            ItemKind.WEB -> {
                val wc = item.widget?.let { WidgetConfig(it) }
                // A media URL takes precedence over the widget's url. With neither, the zone stays
                // black.
                val url = item.media?.url ?: wc?.str("url") ?: return@Box
                WebItem(url, wc?.int("refresh_s") ?: 0)
            }
            ItemKind.WEATHER -> {
                // Weather widgets with a url show as a web page; others render natively.
                val wc = WidgetConfig(item.widget ?: JsonObject(emptyMap()))
                val url = wc.str("url")
                if (url != null) WebItem(url, wc.int("refresh_s") ?: 1_800)
                else WidgetView(g, item, manifest)
            }
            // Unknown kinds render nothing; all other kinds are widgets.
            ItemKind.UNKNOWN -> Unit
            else -> WidgetView(g, item, manifest)
        }
    }
}

/**
 * Shows one local image file, decoded at roughly the zone's pixel size and
 * fitted inside it.
 */
@Composable
fun ImageFile(file: File, lowRam: Boolean) {
    val ctx = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Clamped to at most 3840x2160. The lower bound of 1 keeps a zero-size layout from
        // producing a zero decode size.
        val w = with(density) { maxWidth.roundToPx() }.coerceIn(1, 3840)
        val h = with(density) { maxHeight.roundToPx() }.coerceIn(1, 2160)
        val request = remember(file, w, h, lowRam) {
            ImageRequest.Builder(ctx)
                .data(file)
                .size(w, h) // decode near the zone's size
                .precision(Precision.INEXACT)
                .scale(Scale.FIT)
                .allowRgb565(lowRam)
                .build()
        }
        AsyncImage(
            model = request,
            contentDescription = null,
            // FIT letterboxes instead of cropping.
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun PdfPages(g: Graph, item: PlaylistItem) {
    val pages = Items.files(item)
    if (pages.isEmpty()) return
    // Seconds to milliseconds; 7.5 gives 7_500 ms, and a missing duration gives 10_000.
    val perPage = ((item.durationS?.takeIf { it > 0 } ?: Items.DEFAULT_DURATION_S) * 1000).toLong()
    val page = remember(item.id) { mutableIntStateOf(0) }
    // Advance one page every perPage ms, wrapping around.
    LaunchedEffect(item.id) {
        // The first delay lets page 0 show for a full perPage before the loop starts.
        delay(perPage)
        while (true) {
            // With 3 pages the order is 0, 1, 2, 0, …
            page.intValue = (page.intValue + 1) % pages.size
            delay(perPage)
        }
    }
    AnimatedContent(
        targetState = page.intValue,
        transitionSpec = { fadeIn(tween(500)) togetherWith fadeOut(tween(500)) },
        label = "pdf",
    ) { i ->
        ImageFile(g.cache.fileFor(pages[i].sha256), lowRam = g.deviceClass.lowRam)
    }
}

@Composable
private fun VideoItem(video: LayoutVideo, sha: String, file: File, volume: Int, cycle: Int, onEnded: () -> Unit) {
    val currentOnEnded = rememberUpdatedState(onEnded)
    // Keyed on the player and hash; a repeat of the same video keeps its claim and restarts through
    // the cycle key.
    val token = remember(video, sha) { video.claim(sha, file) }
    val player = video.player
    DisposableEffect(token) {
        val listener = video.listener(
            sha,
            { currentOnEnded.value() },
            { w, h ->
                PlayerLog.e(
                    "video ${sha.take(12)} is ${w.toInt()}x${h.toInt()}, above the decode cap; skipped",
                    null,
                )
                // Unblock the wait so a playlist of unplayable videos keeps
                // cycling instead of stalling until its safety timeout.
                currentOnEnded.value()
            },
        )
        player.addListener(listener)
        onDispose { video.releaseListener(token, listener) }
    }
    // Keyed on the cycle too, so a repeated item starts again.
    LaunchedEffect(token, cycle) { video.start(token) }
    // Apply the controller volume (0-100) to the shared player.
    LaunchedEffect(volume) { player.volume = volume / 100f }

    AndroidView(
        factory = { ctx ->
            // PlayerView from the video_surface layout; keeps the last frame
            // when the player is reset.
            val view = LayoutInflater.from(ctx).inflate(R.layout.video_surface, null) as PlayerView
            view.useController = false
            view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            view.setShutterBackgroundColor(android.graphics.Color.BLACK)
            view.setKeepContentOnPlayerReset(true)
            view
        },
        modifier = Modifier.fillMaxSize(),
        // Detach but do NOT stop/release: the shared player outlives this view.
        onRelease = { it.player = null },
        update = { it.player = player },
    )
}

@Composable
private fun WebItem(url: String, refreshS: Int) {
    val reloads = remember(url) { mutableIntStateOf(0) }
    if (refreshS > 0) {
        LaunchedEffect(url) {
            while (true) {
                // Seconds to milliseconds. The loop runs only for a positive refresh; weather's
                // default of 1_800 is 30 minutes.
                delay(refreshS * 1000L)
                reloads.intValue += 1
            }
        }
    }
    // The first load is loadUrl in the factory; update reloads only after the counter rises above
    // zero.
    AndroidView(
        factory = { ctx ->
            // A missing or broken WebView provider leaves the zone empty
            // instead of crashing.
            try {
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    webViewClient = WebViewClient()
                    setBackgroundColor(android.graphics.Color.BLACK)
                    loadUrl(url)
                }
            } catch (t: Throwable) {
                PlayerLog.e("WebView unavailable", t)
                // A plain View stands in; the cast in onRelease then skips destroy for it.
                View(ctx)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { view -> (view as? WebView)?.destroy() },
        update = { view ->
            if (view is WebView && reloads.intValue > 0) {
                // update can run again with an unchanged counter; the tag holds the last count
                // reloaded.
                if (view.tag != reloads.intValue) { // tag guards double-fire on rebind
                    view.tag = reloads.intValue
                    view.reload()
                }
            }
        },
    )
}
