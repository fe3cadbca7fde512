/*
 * Declaration order matches the order in which compute fills its map, from dawn to night; isPrayer
 * is false only for SUNRISE.
 */
package com.belvitra.shashatna.player.widgets

/** The day's entries in day order; sunrise is shown but is not a prayer. */
enum class Prayer(val arabic: String, val isPrayer: Boolean) {
    FAJR("الفجر", true),
    SUNRISE("الشروق", false),
    DHUHR("الظهر", true),
    ASR("العصر", true),
    MAGHRIB("المغرب", true),
    ISHA("العشاء", true),
}
