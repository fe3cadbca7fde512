package com.belvitra.shashatna.player.power;

// Display power state. `wire` is the state's string token; `screenOn` tells
// whether the screen is on in that state.
public enum PowerState {
    ON("on", true),
    OFF_SCHEDULE("off_schedule", false),
    OFF_COMMAND("off_command", false),
    /**
     * Two states are on and two are off; check screenOn rather than naming the constants.
     */
    ON_OVERRIDE("on_override", true);

    public final String wire;
    public final boolean screenOn;

    PowerState(String wire, boolean screenOn) { this.wire = wire; this.screenOn = screenOn; }
}
