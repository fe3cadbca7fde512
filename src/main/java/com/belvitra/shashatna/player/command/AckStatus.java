/*
 * Acknowledgement outcomes, each holding the lowercase text sent as its wire form.
 */
package com.belvitra.shashatna.player.command;

public enum AckStatus {
    OK("ok"),
    FAILED("failed"),
    UNSUPPORTED("unsupported");

    public final String wire;

    AckStatus(String wire) {
        this.wire = wire;
    }
}
