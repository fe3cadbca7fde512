/*
 * Renders live overlay widgets for playlist items. WidgetView reads the item's widget JSON into a
 * WidgetConfig, resolves the screen time zone and the background and foreground colors, paints the
 * background, then picks one of six renderers by item kind. Clock and prayer widgets each run a
 * loop that sleeps to the next whole minute, so they recompose about once a minute. The weather
 * widget fetches on an IO dispatcher every 30 minutes, and the ticker drives a looping linear
 * animation. Text sizes come from the widget box's pixel size through the sp helpers, and colors
 * from parseColor, which falls back to a default on bad input.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.api.model.files
import com.belvitra.shashatna.player.api.model.kind
import com.belvitra.shashatna.player.playlist.ItemKind
import com.belvitra.shashatna.player.playlist.WidgetConfig
import com.belvitra.shashatna.player.ui.ImageFile
import com.belvitra.shashatna.player.widgets.DayPrayerTimes
import com.belvitra.shashatna.player.widgets.NextPrayer
import com.belvitra.shashatna.player.widgets.Prayer
import com.belvitra.shashatna.player.widgets.SaudiCities
import com.belvitra.shashatna.player.widgets.TextDir
import com.belvitra.shashatna.player.widgets.TextDirection
import com.belvitra.shashatna.player.widgets.compute

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Live widgets drawn over a slide. Each widget reads its settings out of the item's
 * generic `widget` JSON object; a missing or unparsable value falls back to a default.
 */

val Arabic: Locale = Locale("ar")

// ---------------------------------------------------------------------------
// 1) CLOCK — time, optional Gregorian and Hijri date, whole-minute tick.
// ---------------------------------------------------------------------------
@Composable
fun ClockWidget(config: WidgetConfig, tz: ZoneId, color: Color) {
    // Whole-minute boundary: sleep until the next :00 then tick again. Seconds never
    // show, so nothing else needs to recompose.
    val now = remember { mutableStateOf(ZonedDateTime.now(tz)) }
    // The effect restarts only when tz changes. Each pass stores the time, then sleeps to the next
    // :00. For example, at 10:15:42.300 it sleeps (60−42)·1000−300 = 17700 ms. At exactly :00.000
    // it sleeps a full 60000 ms, so the delay is always positive.
    LaunchedEffect(tz) {
        while (true) {
            now.value = ZonedDateTime.now(tz)
            val ms = now.value.run { (60 - second) * 1000 - nano / 1_000_000 }
            delay(ms.toLong())
        }
    }
    // The explicit flags win in this order: format_24h, then h24. Otherwise any format other than
    // "12h", including none at all, gives 24-hour time.
    val h24 = config.bool("format_24h") ?: config.bool("h24") ?: (config.str("format") != "12h")
    val pattern = if (h24) "HH:mm" else "hh:mm"
    // In 12-hour mode, hours 0–11 get one Arabic marker and hours 12–23 the other, so 13:05 shows
    // "01:05 م". The time digits use Locale.US, while the date line uses the Arabic locale.
    val suffix = if (h24) "" else " ${if (now.value.hour < 12) "ص" else "م"}"
    val t = now.value.format(DateTimeFormatter.ofPattern(pattern, Locale.US)) + suffix
    val showDate = config.bool("show_date") ?: true
    // By default the Gregorian date shows unless show_date is false, and the Hijri line stays
    // hidden unless show_hijri or hijri is true.
    val showHijri = config.bool("show_hijri") ?: config.bool("hijri") ?: false
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The font sizes below are fractions of this pixel width. For example, w = 1000 gives a
        // 200 px time, a date of about 56 px and a Hijri line of about 48 px.
        val w = constraints.maxWidth.toFloat()
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(t, color = color, fontSize = sp(w / 5), fontWeight = FontWeight.Bold, maxLines = 1)
            val today = now.value.toLocalDate()
            if (showDate) {
                Text(
                    today.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Arabic)),
                    color = color.copy(alpha = 0.85f),
                    fontSize = sp(w / 18),
                    maxLines = 1,
                )
            }
            if (showHijri) {
                // When Hijri.of returns null, the Hijri line is left out. Its components
                // destructure as year, month and day, and they are shown as day/month/year.
                Hijri.of(today)?.let { (year, month, dayOfMonth) ->
                    Text(
                        "$dayOfMonth/$month/$year",
                        color = color.copy(alpha = 0.8f),
                        fontSize = sp(w / 21),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 2) WEATHER — current conditions for the configured city.
// ---------------------------------------------------------------------------
@Composable
fun WeatherWidget(graph: Graph, config: WidgetConfig, color: Color) {
    val city = config.str("city").orEmpty()
    // The reading is keyed to the city, so changing the city resets it to null. The line then
    // shows a dash until the new city's first fetch succeeds.
    val state = remember(city) { mutableStateOf<WeatherUi?>(null) }
    LaunchedEffect(city) {
        // A blank city never fetches, so the widget shows only a dash.
        if (city.isBlank()) return@LaunchedEffect
        while (true) {
            // A failed fetch keeps the last reading on screen.
            val s = runCatching { withContext(Dispatchers.IO) { graph.weatherRequest(city) } }.getOrNull()
            // Of the fetched result, only the temperature is copied into the displayed reading.
            if (s != null) {
                state.value = WeatherUi(
                    tempC = s.temperatureC,
                )
            }
            // After every attempt, whether it succeeded or failed, the loop waits 30 minutes
            // before fetching again.
            delay(30 * 60 * 1000L)
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            val w = state.value
            // The line reads city, separator, then temperature; for example "riyadh · 31.5°C".
            // Null parts become a dash or are dropped.
            val line = buildString {
                if (city.isNotBlank()) append("$city · ")
                if (w == null) append("—")
                else {
                    append("${w.tempC ?: "—"}°C")
                    w.feelsC?.let { append(", feels like ${it}°") }
                    if (config.bool("show_humidity") ?: true && w.humidity != null) append(" · 💧 ${w.humidity}%")
                    w.summary?.let { append(" · $it") }
                }
            }
            // Text height is 40% of the box height, at most a 12th of its width so the line fits a
            // narrow zone.
            Text(line, color = color, fontSize = sp(minOf(constraints.maxHeight * 0.4f, constraints.maxWidth / 12f)), maxLines = 1)
        }
    }
}

/**
 * Holds the last weather reading shown on screen. Each field is optional: a null temperature
 * prints a dash, and the other null fields are left out of the line.
 */
private data class WeatherUi(
    val tempC: Double? = null,
    val feelsC: Double? = null,
    val humidity: Int? = null,
    val summary: String? = null,
)

// ---------------------------------------------------------------------------
// 3) PRAYER — next-prayer countdown from a local calculation (no per-second polls).
// ---------------------------------------------------------------------------
@Composable
fun PrayerWidget(config: WidgetConfig, tz: ZoneId, color: Color) {
    // Coordinate precedence: lat+lon → lat+lng → city (Saudi table) → Riyadh.
    val coords: Pair<Double, Double> = run {
        val lat = config.double("lat"); val lon = config.double("lon")
        // A lat with neither lon nor lng is ignored, and the lookup falls through to the city
        // table.
        when {
            lat != null && lon != null -> lat to lon
            lat != null && config.double("lng") != null -> lat to config.double("lng")!!
            else -> {
                // The city is trimmed and lowercased before the lookup. An unknown or missing city
                // uses the "riyadh" entry.
                val city = config.str("city")?.trim()?.lowercase()
                city?.let { SaudiCities.coords[it] } ?: SaudiCities.coords.getValue("riyadh")
            }
        }
    }

    val now = remember { mutableStateOf(ZonedDateTime.now(tz)) }
    // Tick at most once per minute boundary (sleep until the next :00).
    LaunchedEffect(tz) {
        while (true) {
            now.value = ZonedDateTime.now(tz)
            val ms = now.value.run { (60 - second) * 1000 - nano / 1_000_000 }
            delay(ms.toLong())
        }
    }
    // Recompute the day's timings only when the local DATE or the coordinates change.
    val day = now.value.toLocalDate()
    /**
     * The day's table is kept across minute ticks and rebuilt only when the date or the
     * coordinates change. The last argument is true when the Hijri month component for that day is
     * 9.
     */
    val times: DayPrayerTimes = remember(day, coords) {
        compute(day, coords.first, coords.second, tz, Hijri.of(day)?.second == 9)
    }

    // Next prayer after `now` — the first of today's prayers still ahead, else
    // tomorrow's Fajr; entries that are not prayers are skipped.
    val current = now.value
    /**
     * The lambda is remembered so the same instance survives recompositions. A null Hijri result
     * counts as false.
     */
    val ramadan: (LocalDate) -> Boolean = remember { { date -> Hijri.of(date)?.second == 9 } }
    /**
     * This runs on every recomposition, which means once per minute tick, so the countdown stays
     * current.
     */
    val next = run {
        val zone = current.zone
        val today = current.toLocalDate()
        // It takes the first entry, in the map's iteration order, that is a prayer and strictly
        // after now. A prayer time equal to now already counts as passed.
        val upcoming = compute(today, coords.first, coords.second, zone, ramadan(today)).times.entries
            .firstOrNull { it.key.isPrayer && it.value.isAfter(current) }
        // When no prayer remains today, it falls back to tomorrow's Fajr, computed with tomorrow's
        // own Hijri flag.
        val (prayer, at) = upcoming?.let { it.key to it.value }
            ?: run {
                val tomorrow = today.plusDays(1)
                Prayer.FAJR to compute(tomorrow, coords.first, coords.second, zone, ramadan(tomorrow))
                    .times.getValue(Prayer.FAJR)
            }
        // Remaining time runs from now to the chosen prayer; for example, 18:20 to 19:45 gives 1 h
        // 25 min.
        NextPrayer(prayer, at, Duration.between(current, at))
    }
    /**
     * The accent color is used for the next prayer's name and the highlighted cell. It falls back
     * to a fixed default when accent_color is missing or unparsable.
     */
    val accentColor = parseColor(config.str("accent_color"), Color(0xFFF2A541))
    /**
     * The countdown is shown by default unless show_countdown, or failing that countdown, is
     * false.
     */
    val countdown = config.bool("show_countdown") ?: config.bool("countdown") ?: true

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val w = constraints.maxWidth.toFloat()
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(next.prayer.arabic, color = accentColor, fontSize = sp(w / 9), fontWeight = FontWeight.Bold)
                if (countdown) {
                    val d = next.remaining
                    // Seconds are truncated. A 1 h 25 min gap prints "1س 25د", and 40 min prints
                    // just "40د", so under one minute shows "0د".
                    val h = d.toHours(); val m = d.toMinutes() % 60
                    Text(if (h > 0) "${h}س ${m}د" else "${m}د", color = color.copy(alpha = 0.9f), fontSize = sp(w / 16))
                }
                // Each prayer cell takes weight 1, so the cells share the row width equally.
                // Entries that are not prayers are skipped here as well.
                Row(Modifier.fillMaxWidth()) {
                    for ((prayer, time) in times.times) {
                        if (prayer.isPrayer) {
                            PrayerCell(prayer, time, prayer == next.prayer, color, accentColor, w / 24, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one prayer cell, with the name above its time. Outer padding leaves a gap between the
 * rounded backgrounds, and inner padding keeps the text off the edges. Only the highlighted cell
 * gets a translucent accent fill and an accent-colored name.
 */
@Composable
fun PrayerCell(prayer: Prayer, time: ZonedDateTime, highlighted: Boolean, fg: Color, accent: Color, textPx: Float, modifier: Modifier) {
    val bg = if (highlighted) accent.copy(alpha = 0.25f) else Color.Transparent
    Column(
        modifier.padding(2.dp).background(bg, RoundedCornerShape(8.dp)).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(prayer.arabic, color = if (highlighted) accent else fg, fontSize = sp(textPx), maxLines = 1)
        // The time uses 24-hour HH:mm with US-locale digits. It is 10% larger than the name.
        Text(time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)), color = fg, fontSize = sp(textPx * 1.1f), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// ---------------------------------------------------------------------------
// 4) TICKER — one line of text that crawls across the frame and loops.
// ---------------------------------------------------------------------------
@Composable
fun TickerWidget(config: WidgetConfig, color: Color) {
    // Newlines become spaces so the text stays on one line. A missing text crawls an empty string.
    val text = (config.str("text") ?: "").replace('\n', ' ')
    // The direction comes from the direction setting, with the text itself also passed to
    // TextDirection.resolve.
    val dir = TextDirection.resolve(config.str("direction"), text)
    // `speed` = pace in logical px/sec.
    val pxPerSec = (config.double("speed") ?: 80.0).coerceIn(10.0, 600.0)
    val configuration = LocalConfiguration.current
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.CenterStart) {
        val viewW = constraints.maxWidth
        // textW stays 0 until the Text is first measured, and it resets to 0 whenever the text
        // changes.
        var textW by remember(text) { mutableStateOf(0) }
        val travelled = remember(text) { Animatable(0f) }
        // The speed is scaled by densityDpi/160; for example, 80 at 320 dpi gives 160 px/s.
        val speedPx = pxPerSec * configuration.densityDpi / 160.0
        // The effect is keyed on text, measured width, view width and speed. Any change to these
        // cancels the crawl and starts it again from 0.
        LaunchedEffect(text, textW, viewW, speedPx) {
            // Nothing animates until onSizeChanged stores a real width. That change relaunches the
            // effect.
            if (textW == 0) return@LaunchedEffect
            // The distance is view width plus text width, so the text fully enters and fully
            // leaves the frame. For example, 1920+1080 = 3000 px at 160 px/s takes 18750 ms.
            // coerceAtLeast keeps the tween duration at least 1 ms.
            val distance = (viewW + textW).toFloat()
            val durationMs = (distance / speedPx * 1000).toInt().coerceAtLeast(1)
            while (true) {
                // Snapping back to 0 restarts each loop at the entry edge instead of reversing.
                travelled.snapTo(0f)
                travelled.animateTo(distance, tween(durationMs, easing = LinearEasing))
            }
        }
        // Font size is half the box height. The unbounded wrapContentWidth lets the Text measure
        // its full width beyond the box, so textW is true. clipToBounds hides what overflows.
        Text(
            text, color = color, fontSize = sp(constraints.maxHeight * 0.5f),
            maxLines = 1, softWrap = false,
            modifier = Modifier
                .offset {
                    // RTL text enters from the left edge, LTR text from the right edge.
                    val x = if (dir == TextDir.RTL) travelled.value - textW else viewW - travelled.value
                    // For LTR text, x runs from viewW down to −textW. For RTL text, x runs from
                    // −textW up to viewW.
                    IntOffset(x.roundToInt(), 0)
                }
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .onSizeChanged { textW = it.width }
        )
    }
}

// ---------------------------------------------------------------------------
// 5) QR — QR code of `url` + optional caption, centered.
// ---------------------------------------------------------------------------
@Composable
fun QrWidget(config: WidgetConfig, color: Color) {
    // Without a url, the widget draws nothing over the background.
    val url = config.str("url") ?: return
    val caption = config.str("caption") ?: config.str("title")
    // The bitmap is generated once per url and reused across recompositions.
    val bitmap = remember(url) { qrBitmap(url, 600) }
    BoxWithConstraints(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
        // The square side is the smaller box dimension, shrunk to 80% when a caption needs room
        // beneath it.
        val side = minOf(maxWidth, maxHeight) * (if (caption != null) 0.8f else 1f)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Light quiet-zone backing so the code scans against any slide.
            Box(Modifier.size(side).background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
                // The caption doubles as the image's content description.
                Image(bitmap.asImageBitmap(), contentDescription = caption, modifier = Modifier.fillMaxSize())
            }
            // The caption size is one twelfth of the outer box's pixel width.
            caption?.let { Text(it, color = color, fontSize = sp(this@BoxWithConstraints.constraints.maxWidth / 12f), fontWeight = FontWeight.Bold) }
        }
    }
}

// ---------------------------------------------------------------------------
// 6) TEXT — title with an optional subtitle. Direction follows `direction` or the
//    text itself; `align` is start, end or (default) center.
// ---------------------------------------------------------------------------
@Composable
fun TextWidget(config: WidgetConfig, color: Color) {
    // A missing title becomes blank, and then no title line is drawn. The subtitle falls back to
    // the text key.
    val title = config.str("title") ?: ""
    val subtitle = config.str("subtitle") ?: config.str("text")
    // Direction is inferred from the title, or from the subtitle when the title is blank.
    val dir = TextDirection.resolve(config.str("direction"), if (title.isBlank()) subtitle else title)
    val align = when (config.str("align")) {
        "start" -> TextAlign.Start
        "end" -> TextAlign.End
        else -> TextAlign.Center
    }
    // Setting the layout direction makes the Start and End alignments follow the text's direction.
    CompositionLocalProvider(LocalLayoutDirection provides if (dir == TextDir.RTL) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            // Title and subtitle sizes are w/14 and w/22; for example, w = 700 gives 50 px and
            // about 32 px.
            val w = constraints.maxWidth.toFloat()
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (title.isNotBlank()) {
                    Text(title, color = color, fontSize = sp(w / 14), fontWeight = FontWeight.Bold,
                        textAlign = align, modifier = Modifier.fillMaxWidth())
                }
                subtitle?.let {
                    Text(it, color = color.copy(alpha = 0.85f), fontSize = sp(w / 22),
                        textAlign = align, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Router — maps an item's widget kind to its renderer over the widget background.
// ---------------------------------------------------------------------------
@Composable
fun WidgetView(graph: Graph, item: PlaylistItem, manifest: Manifest) {
    // A missing widget object gives an empty config, so every setting takes its default.
    val config = WidgetConfig(item.widget ?: JsonObject(emptyMap()))
    // Asia/Riyadh is used both when the screen has no timezone and when ZoneId.of rejects the
    // given id.
    val tz = runCatching { ZoneId.of(manifest.screen.timezone ?: "Asia/Riyadh") }
        .getOrElse { ZoneId.of("Asia/Riyadh") }
    // The background is read from bg_color then background, defaulting to black. The foreground is
    // read from color then fg_color, defaulting to white.
    val bg = parseColor(config.str("bg_color") ?: config.str("background"), Color.Black)
    val fg = parseColor(config.str("color") ?: config.str("fg_color"), Color.White)
    // Box stacks its children in order, so the text item's image is drawn under its text.
    Box(Modifier.fillMaxSize().background(bg, RectangleShape)) {
        when (item.kind()) {
            ItemKind.CLOCK -> ClockWidget(config, tz, fg)
            ItemKind.TICKER -> TickerWidget(config, fg)
            ItemKind.PRAYER_TIMES -> PrayerWidget(config, tz, fg)
            ItemKind.WEATHER -> WeatherWidget(graph, config, fg)
            ItemKind.TEXT -> {
                // Only draw the background image once it is fully cached.
                val file = item.files().firstOrNull()?.takeIf { graph.cache.isReady(it.sha256) }
                if (file != null) {
                    // The device's low-RAM flag is passed to ImageFile along with the cached file.
                    ImageFile(graph.cache.fileFor(file.sha256), graph.deviceClass.lowRam)
                }
                TextWidget(config, fg)
            }
            ItemKind.QR -> QrWidget(config, fg)
            else -> Unit
        }
    }
}

// region helpers

/** Converts a pixel size to [TextUnit] using the current density. */
@Composable
fun sp(px: Float): TextUnit = with(LocalDensity.current) { px.toSp() }

/** Converts a [Dp] size to [TextUnit] using the current density. */
@Composable
fun sp(size: Dp): TextUnit = with(LocalDensity.current) { size.toSp() }

/** Parse a CSS color (`#RRGGBB`/`#RRGGBBAA`/`#RGB`) to ARGB; [def] on anything unparsable. */
fun parseColor(css: String?, def: Color): Color {
    // A null, empty or blank input returns def without parsing.
    if (css.isNullOrBlank()) return def
    return runCatching {
        val t = css.trim().removePrefix("#")
        // A non-hex string makes toLong throw. runCatching turns that into def.
        val v = t.toLong(16)
        when (t.length) {
            // Six digits are made fully opaque by setting the alpha byte to FF.
            6 -> Color(0xFF000000 or v)
            // The trailing alpha byte moves to the top; for example, "#FF000080" becomes
            // 0x80FF0000.
            8 -> Color((v shr 8) or ((v and 0xFFL) shl 24))
            // Each nibble is multiplied by 17 to double it, giving an opaque color; for example,
            // "#F80" becomes 0xFFFF8800. Any length other than 3, 6 or 8 returns def.
            3 -> Color(
                ((v shr 8 and 0xFL) * 17 shl 16) or 0xFF000000 or
                    ((v shr 4 and 0xFL) * 17 shl 8) or ((v and 0xFL) * 17)
            )
            else -> def
        }
    }.getOrDefault(def)
}
