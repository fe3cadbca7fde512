package com.belvitra.shashatna.player.schedule

import java.time.DayOfWeek

/** Day-of-week bitmask: Sun=1, Mon=2, Tue=4, Wed=8, Thu=16, Fri=32, Sat=64. */
object DaysMask {
    /**
     * All seven bits set: 1+2+4+8+16+32+64 = 127.
     */
    const val ALL = 127

    /**
     * Bits run Sunday-first, so DayOfWeek's Monday-first ordinal can't serve as the shift.
     */
    fun bit(day: DayOfWeek): Int = when (day) {
        DayOfWeek.SUNDAY -> 1
        DayOfWeek.MONDAY -> 2
        DayOfWeek.TUESDAY -> 4
        DayOfWeek.WEDNESDAY -> 8
        DayOfWeek.THURSDAY -> 16
        DayOfWeek.FRIDAY -> 32
        DayOfWeek.SATURDAY -> 64
    }

    /** Null mask = every day. */
    fun matches(mask: Int?, day: DayOfWeek): Boolean = mask == null || (mask and bit(day)) != 0
}
