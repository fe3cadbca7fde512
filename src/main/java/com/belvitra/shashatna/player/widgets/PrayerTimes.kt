/*
 * compute estimates each time as a local solar hour from the sun's declination and equation of
 * time, sampled at a rough hour near the event. It then shifts that hour by longitude to UT,
 * rounds to the minute and converts into the given zone. rad, deg and fix are the shared angle
 * helpers.
 */
package com.belvitra.shashatna.player.widgets

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Umm al-Qura times: Fajr at 18.5° below the horizon, Asr at shadow factor 1, Maghrib at sunset,
 * Isha 90 min after Maghrib (120 min in Ramadan). Times are rounded to the minute.
 */
fun compute(date: LocalDate, lat: Double, lon: Double, zone: ZoneId, ramadan: Boolean): DayPrayerTimes {
    // Julian day of the date's 0h UT, shifted to the place's local midnight.
    val jd0 = date.toEpochDay() + 2440587.5 - lon / 360.0
    // Sun's declination (deg) and equation of time (h) at `h` hours into the day.
    fun sun(h: Double): Pair<Double, Double> {
        // Days since the J2000.0 epoch (Julian day 2451545.0).
        val d = jd0 + h / 24.0 - 2451545.0
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = deg(atan2(cos(e) * sin(l), cos(l))) / 15.0
        // Declination comes from the ecliptic longitude. The equation of time is mean longitude
        // minus right ascension, in hours, wrapped into [-12, 12).
        return deg(asin(sin(e) * sin(l))) to fix(q / 15.0 - fix(ra, 24.0) + 12.0, 24.0) - 12.0
    }
    fun noon(h: Double) = 12.0 - sun(h).second
    // Local solar hour at which the sun is `angle` degrees below the horizon (before noon if ccw).
    fun below(angle: Double, h: Double, ccw: Boolean): Double {
        val decl = rad(sun(h).first)
        // Hour angle from cos H = (-sin a - sin δ sin φ) / (cos δ cos φ), at 15° per hour.
        val t = deg(acos((-sin(rad(angle)) - sin(decl) * sin(rad(lat))) / (cos(decl) * cos(rad(lat))))) / 15.0
        return noon(h) + if (ccw) -t else t
    }
    fun asr(h: Double): Double {
        val decl = sun(h).first
        // The Asr altitude is atan(1 / (1 + tan|φ - δ|)); it is negated because below takes angles
        // below the horizon.
        return below(-deg(atan(1.0 / (1.0 + tan(rad(abs(lat - decl)))))), h, false)
    }
    val fajr = below(18.5, 5.0, true)
    val sunrise = below(0.833, 6.0, true)
    val dhuhr = noon(12.0)
    val asr = asr(13.0)
    val maghrib = below(0.833, 18.0, false)
    val isha = maghrib + (if (ramadan) 120 else 90) / 60.0
    val midnight = date.atStartOfDay(ZoneOffset.UTC)
    // A LinkedHashMap keeps the Prayer order of the loop.
    val times = LinkedHashMap<Prayer, ZonedDateTime>()
    for ((p, h) in listOf(Prayer.FAJR to fajr, Prayer.SUNRISE to sunrise, Prayer.DHUHR to dhuhr,
            Prayer.ASR to asr, Prayer.MAGHRIB to maghrib, Prayer.ISHA to isha)) {
        // Solar hours are local mean time; lon / 15 moves them to UT.
        val minutes = ((h - lon / 15.0) * 60.0).roundToLong()
        // Example at lon 45: a dhuhr of 12.1 becomes 9.1 h UT, 546 minutes after UTC midnight,
        // then the zone's local time.
        times[p] = midnight.plusMinutes(minutes).withZoneSameInstant(zone)
    }
    return DayPrayerTimes(date, times)
}

private fun rad(d: Double) = Math.toRadians(d)
private fun deg(r: Double) = Math.toDegrees(r)
/**
 * Floor modulo into [0, b), also for negatives: fix(-1.0, 24.0) = 23.0.
 */
private fun fix(a: Double, b: Double) = a - b * floor(a / b)
