package com.belvitra.shashatna.player.ui

import com.belvitra.shashatna.player.Graph
import com.belvitra.shashatna.player.api.model.CurrentItem
import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.PlaylistItem
import com.belvitra.shashatna.player.api.model.ProofItem
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.power.PowerOverride
import com.belvitra.shashatna.player.power.PowerSchedules
import com.belvitra.shashatna.player.power.PowerState
import com.belvitra.shashatna.player.power.PowerWindow
import com.belvitra.shashatna.player.schedule.DaysMask
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Captures the screen as PNG bytes; null when it can't. */
typealias Screenshotter = suspend () -> ByteArray?

/**
 * Screen-level commands and the single arbiter of power.
 *
 * A stored local on/off command wins over the weekly schedule until its
 * end time; an end time of 0 means "until the next command".
 */
class ScreenController(private val graph: Graph) {

    // ---- observed state -----------------------------------------------

    /** Called with (previous, new) power state after each change. */
    @Volatile var onPowerChanged: ((PowerState, PowerState) -> Unit)? = null

    @Volatile var pendingDownloads: Int = 0

    @Volatile var screenshotter: Screenshotter? = null

    /** Player volume, 0..100, persisted locally. */
    private val _volume =
        MutableStateFlow(
            graph.settings.p.getInt("volume", -1).takeIf { it in 0..100 } ?: 100,
        )
    val volume = _volume.asStateFlow()

    /** Weekly power windows from the manifest; null when there are none. */
    @Volatile private var powerWindows: ArrayList<PowerWindow>? = null
    /** The manifest's timezone - schedule days/clocks are wall-clock in it. */
    @Volatile private var powerZone: ZoneId = ZoneId.of("Asia/Riyadh")

    private val _powerState = MutableStateFlow(PowerState.ON)
    val powerState = _powerState.asStateFlow()

    /** True while the power state keeps the screen dark. */
    private val _screenOff = MutableStateFlow(false)
    val screenOff = _screenOff.asStateFlow()

    /** Bumped by [reload]. */
    private val _reloadTick = MutableStateFlow(0)
    val reloadTick = _reloadTick.asStateFlow()

    /** Bumped by [contentChanged]. */
    private val _contentTick = MutableStateFlow(0)
    val contentTick = _contentTick.asStateFlow()

    /** Cleared whenever the screen goes dark. */
    val current: MutableMap<String, CurrentItem> = ConcurrentHashMap()

    /** Screen orientation, set from the manifest. */
    private val _orientation = MutableStateFlow<String?>("landscape")
    val orientation = _orientation.asStateFlow()

    fun contentChanged() {
        // Each bump yields a new value, so collectors see it even though StateFlow skips equal
        // values.
        _contentTick.value++
    }

    /**
     * Store a local on/off command. With a schedule it lasts until the
     * schedule's next transition; without one it lasts until the next command.
     */
    fun setScreenOff(off: Boolean, now: Instant = Instant.now()) {
        val windows = powerWindows
        val zone = powerZone
        val override = if (!windows.isNullOrEmpty()) {
            // With no schedule transition in the next ten days the override gets 0, meaning it
            // lasts until the next command.
            val untilMs = nextTransition(windows, now, zone)?.toEpochMilli() ?: 0L
            // An on command is stored only when it has an end time or the schedule is off now;
            // otherwise nothing needs overriding.
            if (off || untilMs != 0L || !PowerSchedules.isOn(windows, now, zone)) {
                PowerOverride(untilMs, !off)
            } else {
                null
            }
        } else if (off) {
            PowerOverride(0L, false)
        } else {
            null
        }
        val mode = when {
            override == null -> POWER_OVERRIDE_NONE
            override.on -> POWER_OVERRIDE_ON
            else -> POWER_OVERRIDE_OFF
        }
        // Mode and end time are what storedOverride reads back; screen_off is kept only as its
        // fallback when no mode is stored.
        graph.settings.p.edit().putInt(KEY_POWER_OVERRIDE, mode).apply()
        graph.settings.p.edit().putLong(KEY_POWER_OVERRIDE_UNTIL, override?.untilMs ?: 0L).apply()
        graph.settings.p.edit().putBoolean(KEY_SCREEN_OFF, off).apply()
        val until: Any = override?.untilMs?.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it) } ?: "next command"
        PlayerLog.i("power override ${if (off) "off" else "on"} until $until")
        // Applies the new override at once instead of waiting for the next evaluation.
        evaluatePower(now)
    }

    /** First instant after [now] at which the schedule flips its on/off state. */
    private fun nextTransition(windows: List<PowerWindow>, now: Instant, zone: ZoneId): Instant? {
        if (windows.isEmpty()) return null
        val onNow = PowerSchedules.isOn(windows, now, zone)
        val today = LocalDateTime.ofInstant(now, zone).toLocalDate()
        val points = TreeSet<Instant>()
        // Starting a day back catches an overnight window begun yesterday; eleven days cover every
        // weekday of a weekly schedule.
        for (offset in -1L until 10L) {
            val day = today.plusDays(offset)
            for (window in windows) {
                if (!PowerSchedules.dayOk(window, day)) continue
                val start = day.atStartOfDay().plusSeconds(window.onSec.toLong())
                // An off time at or before the on time ends on the next day.
                val offSec = if (window.offSec <= window.onSec) window.offSec + 86400 else window.offSec
                val end = start.plusSeconds((offSec - window.onSec).toLong())
                points.add(PowerSchedules.instantOf(start, zone))
                points.add(PowerSchedules.instantOf(end, zone))
            }
        }
        // Points where the state does not flip, such as one window ending as another starts, are
        // skipped; the set is ascending, so the first match is the earliest.
        return points.firstOrNull { it.isAfter(now) && PowerSchedules.isOn(windows, it, zone) != onNow }
    }

    /** Re-derive the power state from the stored override, the schedule and the clock. */
    @Synchronized
    fun evaluatePower(now: Instant = Instant.now()) {
        // Drop an expired override from storage.
        var override = storedOverride()
        // An end time of 0 never expires here; only a timed override is cleared.
        if (override != null && override.untilMs != 0L && now.toEpochMilli() >= override.untilMs) {
            graph.settings.p.edit().putInt(KEY_POWER_OVERRIDE, POWER_OVERRIDE_NONE).apply()
            graph.settings.p.edit().putLong(KEY_POWER_OVERRIDE_UNTIL, 0L).apply()
            override = null
        }

        val windows = powerWindows
        val zone = powerZone
        val scheduleOn = PowerSchedules.isOn(windows, now, zone)
        val state = when {
            // An off command wins over the schedule.
            override?.on == false -> PowerState.OFF_COMMAND
            // An on command while the schedule is off.
            override?.on == true && !scheduleOn -> PowerState.ON_OVERRIDE
            // Normal schedule-driven operation.
            scheduleOn -> PowerState.ON
            else -> PowerState.OFF_SCHEDULE
        }
        val previous = _powerState.value
        _powerState.value = state
        _screenOff.value = !state.screenOn
        // This runs on every evaluation, so logging, clearing and the callback happen only on an
        // actual change.
        if (state != previous) {
            PlayerLog.i("power: ${previous.wire} -> ${state.wire}")
            if (!state.screenOn) current.clear()
            // A throwing side effect is logged, not propagated.
            try {
                onPowerChanged?.invoke(previous, state)
            } catch (e: Throwable) {
                PlayerLog.e("power side effect", e)
            }
        }
    }

    /** Install power policy, orientation and volume carried by a manifest. */
    fun onManifest(m: Manifest) {
        _orientation.value = m.screen.orientation

        // A non-array schedule, or one with no valid entries, leaves powerWindows null; malformed
        // entries are dropped one by one.
        powerWindows = (m.screen.powerSchedule as? JsonArray)
            ?.mapNotNullTo(ArrayList()) { element ->
                val obj = element as? JsonObject ?: return@mapNotNullTo null
                val maskPrimitive = obj["days_mask"] as? JsonPrimitive ?: return@mapNotNullTo null
                // days_mask may arrive as a JSON number or as a numeric string.
                val mask = maskPrimitive.intOrNull ?: maskPrimitive.contentOrNull?.toIntOrNull()
                    ?: return@mapNotNullTo null
                // Only the low seven bits count; a mask with none set would never fire, so the
                // entry is dropped.
                val days = mask and DaysMask.ALL
                if (days == 0) return@mapNotNullTo null
                val on = PowerSchedules.parse((obj["on"] as? JsonPrimitive)?.contentOrNull)
                    ?: return@mapNotNullTo null
                val off = PowerSchedules.parse((obj["off"] as? JsonPrimitive)?.contentOrNull)
                    ?: return@mapNotNullTo null
                // An on time of 24:00 becomes 00:00.
                val onSec = on % 86400
                // An off time of 24:00 is kept as end of day unless the window starts at midnight.
                val offSec = if (off != 86400 || onSec == 0) off % 86400 else off
                PowerWindow(days, onSec, offSec)
            }
            ?.takeIf { it.isNotEmpty() }

        // A missing or unknown zone id falls back to Asia/Riyadh.
        powerZone =
            runCatching { ZoneId.of(m.screen.timezone ?: "Asia/Riyadh") }
                .getOrElse { ZoneId.of("Asia/Riyadh") }
        // Re-derives power against the new windows and zone.
        evaluatePower()

        // Apply the manifest's volume only when it changed since the last manifest.
        if (m.screen.volume != graph.settings.p.getInt("last_manifest_volume", -1)) {
            graph.settings.p.edit().putInt("last_manifest_volume", m.screen.volume).apply()
            setVolume(m.screen.volume)
        }
    }

    /** [item] started in [zoneId]: it becomes that zone's current item for the heartbeat. */
    fun itemStarted(zoneId: String, playlistId: String?, item: PlaylistItem, kind: String, startedAt: Instant) {
        current[zoneId] = CurrentItem(zoneId, playlistId, item.id, item.media?.sha256, kind, startedAt.toString())
    }

    /** [item] ended in [zoneId]: its play is queued as proof. */
    fun itemEnded(zoneId: String, item: PlaylistItem, startedAt: Instant, endedAt: Instant) {
        graph.recordProof(ProofItem(item.id, item.media?.sha256, startedAt.toString(), Duration.between(startedAt, endedAt).toMillis()))
    }

    /** Ask the UI to reload. */
    fun reload() { _reloadTick.value++ }

    /** Clamp to 0..100, publish and persist. */
    fun setVolume(percent: Int) {
        val v = percent.coerceIn(0, 100)
        _volume.value = v
        graph.settings.p.edit().putInt("volume", v).apply()
    }

    private fun storedOverride(): PowerOverride? {
        // When no mode is stored, screen_off true reads as an off command with no end time.
        val mode = graph.settings.p.getInt(
            KEY_POWER_OVERRIDE,
            if (graph.settings.p.getBoolean(KEY_SCREEN_OFF, false)) POWER_OVERRIDE_OFF else POWER_OVERRIDE_NONE,
        )
        return when (mode) {
            POWER_OVERRIDE_OFF -> PowerOverride(graph.settings.p.getLong(KEY_POWER_OVERRIDE_UNTIL, 0L), false)
            POWER_OVERRIDE_ON -> PowerOverride(graph.settings.p.getLong(KEY_POWER_OVERRIDE_UNTIL, 0L), true)
            else -> null
        }
    }

    /**
     * These keys and codes are persisted, so changing them alters how stored overrides are read.
     */
    private companion object {
        const val KEY_SCREEN_OFF = "screen_off"
        const val KEY_POWER_OVERRIDE = "power_override"
        const val KEY_POWER_OVERRIDE_UNTIL = "power_override_until"
        const val POWER_OVERRIDE_NONE = -1
        const val POWER_OVERRIDE_OFF = 0
        const val POWER_OVERRIDE_ON = 1
    }

    /**
     * Placed after every property so evaluatePower sees them initialised.
     */
    init {
        // Apply any persisted override right away.
        evaluatePower()
    }
}
