package com.belvitra.shashatna.player.service;

import android.app.admin.DeviceAdminReceiver;

// Device admin component; no callbacks are overridden.
public final class AdminReceiver extends DeviceAdminReceiver {
}
