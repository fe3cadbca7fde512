/*
 * Updates nowDelegate with the time in zone every second, aligned to whole seconds: 234 ms past a
 * second gives a 766 ms wait.
 */
package com.belvitra.shashatna.player.ui.widgets

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

suspend fun prayerWidgetTick(zone: ZoneId, nowDelegate: MutableState<ZonedDateTime>) {
    while (true) {
        nowDelegate.value = ZonedDateTime.now(zone)
        delay(1000L - System.currentTimeMillis() % 1000L)
    }
}
