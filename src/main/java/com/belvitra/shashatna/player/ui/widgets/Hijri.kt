/*
 * of sets an ICU Islamic calendar to Umm al-Qura and reads it at noon UTC of the date. months
 * gives the name for each month that of returns, at index month - 1.
 */
package com.belvitra.shashatna.player.ui.widgets

import android.icu.util.IslamicCalendar
import android.icu.util.TimeZone
import java.time.LocalDate
import java.time.ZoneOffset

/** Umm al-Qura Hijri date of a Gregorian day, from the platform's ICU calendar. */
object Hijri {
    val months = listOf(
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة",
    )

    /** (year, month 1..12, day); null if the calendar can't say. */
    fun of(date: LocalDate): Triple<Int, Int, Int>? = runCatching {
        val c = IslamicCalendar(TimeZone.GMT_ZONE)
        c.calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA
        // Noon UTC on a GMT calendar keeps the instant inside the same Gregorian day.
        c.timeInMillis = date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // ICU months count from 0, so one is added.
        Triple(c.get(IslamicCalendar.YEAR), c.get(IslamicCalendar.MONTH) + 1, c.get(IslamicCalendar.DAY_OF_MONTH))
    }.getOrNull()
}
