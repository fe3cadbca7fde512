/*
 * Drives ScreenController's power state directly. schedule feeds it a manifest whose
 * power_schedule is a list of days_mask, on and off windows in UTC. setScreenOff stands for off
 * and on commands at a given instant, and states calls evaluatePower at each instant and collects
 * the resulting state. Command overrides last until the schedule's next transition, after which
 * the schedule rules again. The volume test checks clamping and when the manifest's volume is
 * applied again.
 */
package com.belvitra.shashatna.player.power

import com.belvitra.shashatna.player.api.model.Manifest
import com.belvitra.shashatna.player.api.model.ScreenConfig
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.power.PowerState.OFF_COMMAND
import com.belvitra.shashatna.player.power.PowerState.OFF_SCHEDULE
import com.belvitra.shashatna.player.power.PowerState.ON
import com.belvitra.shashatna.player.power.PowerState.ON_OVERRIDE
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The power rules through ScreenController as the manifest and the commands drive it (UTC; 2026-12-14 is a Monday). */
@RunWith(RobolectricTestRunner::class)
class PowerScheduleTest {
    private val c = RuntimeEnvironment.getApplication().graph.controller

    /**
     * A day and time within the month; for example, 14T01:00 is 01:00 UTC on day 14.
     */
    private fun at(s: String) = LocalDateTime.parse("2026-12-$s").toInstant(ZoneOffset.UTC)

    /**
     * With no windows the array is empty, and the manifest still sets the volume.
     */
    private fun schedule(vararg w: Triple<Int, String, String>, volume: Int = 100) = c.onManifest(
        Manifest(1, screen = ScreenConfig(timezone = "UTC", volume = volume, powerSchedule = buildJsonArray {
            w.forEach { add(buildJsonObject { put("days_mask", JsonPrimitive(it.first)); put("on", JsonPrimitive(it.second)); put("off", JsonPrimitive(it.third)) }) }
        })),
    )

    private fun states(vararg times: String) = times.map { c.evaluatePower(at(it)); c.powerState.value }

    @Test fun overnightWindowBelongsToItsFirstDay() {
        schedule(Triple(2, "22:00", "06:00"))
        // Mask 2 selects Monday here. Monday 01:00 is outside; 22:00 is on; Tuesday 05:59:59 is
        // still on as Monday's window; 06:00 is off because the end is exclusive; Tuesday 22:30
        // and the next Monday's 01:00 are off.
        assertEquals(listOf(OFF_SCHEDULE, ON, ON, OFF_SCHEDULE, OFF_SCHEDULE, OFF_SCHEDULE),
            states("14T01:00", "14T22:00", "15T05:59:59", "15T06:00", "15T22:30", "21T01:00"))
    }

    @Test fun overrideLastsUntilTheNextTransition() {
        schedule(Triple(2, "22:00", "06:00"))
        // Off during Monday night: ends at Tuesday 06:00, when the schedule goes off too.
        c.setScreenOff(true, at("14T23:00"))
        // 05:59 stays off by command; at 06:00 the override ends and the schedule says off; the
        // next Monday at 22:00 is on again.
        assertEquals(listOf(OFF_COMMAND, OFF_SCHEDULE, ON), states("15T05:59", "15T06:00", "21T22:00"))
        // On from Tuesday noon: the next transition is a week on, Monday 22:00; after it the schedule rules.
        c.setScreenOff(false, at("22T12:00"))
        assertEquals(listOf(ON_OVERRIDE, ON, OFF_SCHEDULE), states("28T21:59", "28T22:00", "29T06:00"))
    }

    @Test fun twentyFourHundred() {
        schedule(Triple(127, "08:00", "24:00"))
        // An off time of 24:00 reaches the end of the day: on at 23:59:59, off at midnight, on
        // again at 08:00.
        assertEquals(listOf(ON, OFF_SCHEDULE, ON), states("14T23:59:59", "15T00:00", "15T08:00"))
        schedule(Triple(127, "24:00", "06:00"))
        // A 24:00 start behaves as midnight: on at 00:00, off at 06:00.
        assertEquals(listOf(ON, OFF_SCHEDULE), states("14T00:00", "14T06:00"))
        // 00:00-24:00 every day never flips: an off override lasts until the next command.
        schedule(Triple(127, "00:00", "24:00"))
        c.setScreenOff(true, at("14T12:00"))
        assertEquals(listOf(OFF_COMMAND), states("31T12:00"))
        c.setScreenOff(false, at("31T12:00"))
        assertEquals(ON, c.powerState.value)
    }

    @Test fun withoutScheduleOffLastsUntilTheNextCommand() {
        c.setScreenOff(true, at("14T12:00"))
        assertEquals(listOf(OFF_COMMAND), states("31T12:00"))
        c.setScreenOff(false, at("31T12:00"))
        assertEquals(ON, c.powerState.value)
    }

    @Test fun volumeFollowsTheManifestOnlyWhenItChanges() {
        schedule(volume = 40)
        assertEquals(40, c.volume.value)
        c.setVolume(150)
        // Clamped into the range 0 to 100.
        assertEquals(100, c.volume.value)
        c.setVolume(-5)
        schedule(volume = 40)
        // Sending volume 40 again leaves the commanded 0, since the manifest value did not change.
        assertEquals(0, c.volume.value)
        schedule(volume = 55)
        // A changed value of 55 is applied.
        assertEquals(55, c.volume.value)
    }
}
