/*
 * Writes the time in zone to nowDelegate, then waits until the next whole second, e.g. 766 ms at
 * 234 ms past a second.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

suspend fun clockWidgetTick(zone: ZoneId, nowDelegate: MutableState<ZonedDateTime>) {
    while (true) {
        nowDelegate.value = ZonedDateTime.now(zone)
        delay(1000L - (System.currentTimeMillis() % 1000L))
    }
}
