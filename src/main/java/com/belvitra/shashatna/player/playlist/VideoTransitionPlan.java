/*
 * Immutable value holding three public final fields that are set once by the constructor. equals,
 * hashCode and toString all read the same three fields, so two plans with equal values are
 * interchangeable as map keys or set members.
 */
package com.belvitra.shashatna.player.playlist;

// Transition plan: fade duration, lane and whether a second decoder is used.
public final class VideoTransitionPlan {
    public final int fadeMs;
    public final int lane;
    public final boolean secondDecoder;

    /**
     * Values are stored as given, with no range checks on fadeMs or lane.
     */
    public VideoTransitionPlan(int fadeMs, int lane, boolean secondDecoder) {
        this.fadeMs = fadeMs;
        this.lane = lane;
        this.secondDecoder = secondDecoder;
    }

    @Override public final int hashCode() {
        // Fields are folded in the same order equals compares them, so equal plans hash alike.
        int result = Integer.hashCode(fadeMs);
        result = 31 * result + Integer.hashCode(lane);
        result = 31 * result + Boolean.hashCode(secondDecoder);
        return result;
    }

    /**
     * Value equality over all three fields; identity is not required.
     */
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        // instanceof also rejects null, and because the class is final no subclass can break
        // symmetry.
        if (!(other instanceof VideoTransitionPlan)) return false;
        VideoTransitionPlan plan = (VideoTransitionPlan) other;
        if (fadeMs != plan.fadeMs) return false;
        if (lane != plan.lane) return false;
        if (secondDecoder != plan.secondDecoder) return false;
        return true;
    }

    @Override public final String toString() {
        return "Plan(fadeMs=" + fadeMs + ", lane=" + lane + ", secondDecoder=" + secondDecoder + ")";
    }
}
