package com.belvitra.shashatna.player.power;

// One daily power window: a bit mask of days plus the on/off edges in seconds.
public final class PowerWindow {
    public final int daysMask;
    public final int onSec;
    public final int offSec;

    /**
     * No check ties onSec to offSec or limits daysMask; whatever is passed is stored.
     */
    public PowerWindow(int daysMask, int onSec, int offSec) {
        this.daysMask = daysMask; this.onSec = onSec; this.offSec = offSec;
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PowerWindow)) return false;
        PowerWindow that = (PowerWindow) other;
        if (daysMask != that.daysMask) return false;
        if (onSec != that.onSec) return false;
        return offSec == that.offSec;
    }

    @Override public final int hashCode() {
        // All three fields feed the hash in equals order, so equal windows hash alike.
        int result = Integer.hashCode(daysMask);
        result = 31 * result + Integer.hashCode(onSec);
        result = 31 * result + Integer.hashCode(offSec);
        return result;
    }

    @Override public final String toString() {
        return "PowerWindow(daysMask=" + daysMask + ", onSec=" + onSec + ", offSec=" + offSec + ")";
    }
}
