package com.belvitra.shashatna.player.power;

// An override of the scheduled power state: screen on or off until `untilMs`.
public final class PowerOverride {
    public final boolean on;
    public final long untilMs;

    /**
     * The argument order is (untilMs, on), the reverse of the field order and of toString.
     */
    public PowerOverride(long untilMs, boolean on) { this.on = on; this.untilMs = untilMs; }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PowerOverride)) return false;
        PowerOverride that = (PowerOverride) other;
        if (on != that.on) return false;
        return untilMs == that.untilMs;
    }

    @Override public final int hashCode() {
        // Both fields feed the hash, keeping it consistent with equals.
        int result = Boolean.hashCode(on);
        result = 31 * result + Long.hashCode(untilMs);
        return result;
    }

    @Override public final String toString() {
        return "PowerOverride(on=" + on + ", untilMs=" + untilMs + ")";
    }
}
