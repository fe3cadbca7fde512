package com.belvitra.shashatna.player.widgets;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;

// One day of prayer times. LinkedHashMap so `times` iterates in insertion order.
final public class DayPrayerTimes {

    public final LocalDate date;
    public final LinkedHashMap<Prayer, ZonedDateTime> times;

    public DayPrayerTimes(LocalDate date, LinkedHashMap<Prayer, ZonedDateTime> times) {
        this.date = date;
        this.times = times;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DayPrayerTimes)) return false;
        DayPrayerTimes that = (DayPrayerTimes) o;
        // date and times must be non-null, because equals and hashCode call methods on both.
        if (!date.equals(that.date)) return false;
        // Map equality ignores order, so the same times inserted in a different order still
        // compare equal.
        return times.equals(that.times);
    }

    @Override
    public final int hashCode() {
        int result = date.hashCode();
        // The map hash is order-independent too, which keeps it consistent with equals.
        result = 31 * result + times.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "DayPrayerTimes(date=" + date + ", times=" + times + ")";
    }
}
