/*
 * An IOException subtype that carries only the message given to it.
 */
package com.belvitra.shashatna.player.api;

import java.io.IOException;

public final class DeviceRevokedException extends IOException {
    public DeviceRevokedException(String message) {
        super(message);
    }
}
