package com.belvitra.shashatna.player.playlist

import com.belvitra.shashatna.player.api.model.MediaFile
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.schedule.Dates
import com.belvitra.shashatna.player.schedule.DaysMask
import java.time.LocalDateTime
import java.util.Locale

/**
 * Pure helpers for playlist items — no framework / Android types, so schedule & size logic is
 * unit-testable on the JVM.
 */
object Items {
    /** image/text default duration (images have no intrinsic length). */
    const val DEFAULT_DURATION_S = 10.0

    /** Item kind from the widget type (`widget.type` / legacy `kind`), falling back to the item's
     *  `kind` when there is no widget or its type is blank. */
    fun kind(item: PlaylistItem): ItemKind {
        // A blank widget type falls back to the item's own kind. Matching uses Locale.ROOT so the
        // device locale cannot change how a name lowercases.
        val wt = item.widget?.let { WidgetConfig(it).type }?.takeIf { it.isNotBlank() } ?: item.kind
        return when (wt.lowercase(Locale.ROOT)) {
            "video" -> ItemKind.VIDEO
            "image" -> ItemKind.IMAGE
            "pdf" -> ItemKind.PDF
            "text" -> ItemKind.TEXT
            "qr" -> ItemKind.QR
            "ticker" -> ItemKind.TICKER
            "clock" -> ItemKind.CLOCK
            "weather" -> ItemKind.WEATHER
            "prayer_times", "prayer" -> ItemKind.PRAYER_TIMES
            "web" -> ItemKind.WEB
            else -> ItemKind.UNKNOWN
        }
    }

    /** The media files an item references (image/video/text → 1, pdf → its pages or 1, else empty). */
    fun files(item: PlaylistItem): List<MediaFile> {
        val m = item.media ?: return emptyList()
        return when (kind(item)) {
            ItemKind.IMAGE, ItemKind.VIDEO, ItemKind.TEXT -> {
                val url = m.url; val sha = m.sha256
                // An item without both url and sha yields no files, and PlaylistEngine then never
                // plays it. Hashes are lowercased so cache lookups do not depend on how the server
                // cased them.
                if (url != null && sha != null) listOf(MediaFile(url, sha.lowercase(Locale.ROOT), m.size, m.mime)) else emptyList()
            }
            ItemKind.PDF -> {
                val pages = m.pages
                // Pages take precedence over the single url; their hashes are lowercased the same
                // way.
                if (pages != null) {
                    pages.map { it.copy(sha256 = it.sha256.lowercase(Locale.ROOT)) }
                } else {
                    val url = m.url; val sha = m.sha256
                    if (url != null && sha != null) listOf(MediaFile(url, sha.lowercase(Locale.ROOT), m.size, m.mime)) else emptyList()
                }
            }
            else -> emptyList()
        }
    }

    /** true when the item needs cached files before it can play. */
    fun needsFiles(item: PlaylistItem): Boolean {
        return when (kind(item)) {
            // TEXT still reports a file through files(), but it is not held back waiting for it.
            ItemKind.IMAGE, ItemKind.VIDEO, ItemKind.PDF -> true
            else -> false
        }
    }

    /**
     * The dwell, in ms, the runner should hold this item for. A zero/absent duration resolves per
     * kind: video → null (natural video length); pdf → per-page dwell × page count; anything else
     * → [DEFAULT_DURATION_S].
     */
    fun durationMs(item: PlaylistItem): Long? {
        // A zero or negative duration counts as absent.
        val configured = item.durationS?.takeIf { it > 0 }
        return when (kind(item)) {
            ItemKind.VIDEO -> configured?.let { (it * 1000).toLong() } // null ⇒ natural length
            // Example: a 5 s dwell over 4 pages gives 20000 ms. With no pages and no duration it
            // is 10000 ms, because an empty file list counts as one page.
            ItemKind.PDF -> ((configured ?: DEFAULT_DURATION_S) * 1000).toLong() * files(item).size.coerceAtLeast(1)
            else -> ((configured ?: DEFAULT_DURATION_S) * 1000).toLong()
        }
    }

    /** true when [local] falls inside the item's date range and matches its days mask. */
    fun validAt(item: PlaylistItem, local: LocalDateTime): Boolean {
        val date = local.toLocalDate()
        // Both checks must pass; either failure excludes the item.
        if (!Dates.inRange(date, item.validFrom, item.validTo)) return false
        if (!DaysMask.matches(item.daysMask, local.dayOfWeek)) return false
        return true
    }
}
