/*
 * Holds an upcoming prayer, its time, and the time left until it.
 */
package com.belvitra.shashatna.player.widgets

import java.time.Duration
import java.time.ZonedDateTime

data class NextPrayer(
    val prayer: Prayer,
    val at: ZonedDateTime,
    val remaining: Duration,
)
