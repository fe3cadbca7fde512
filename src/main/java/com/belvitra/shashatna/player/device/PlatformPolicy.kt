package com.belvitra.shashatna.player.device

/** Platform-version decisions keyed on the SDK int. */
object PlatformPolicy {
    /**
     * Every check is a pure threshold on the SDK int passed in, not on the running device, so the
     * same answer holds for any level a caller supplies. All are inclusive lower bounds except
     * javaTimeIsDesugared, which is true below 26.
     */
    fun needsNotificationChannel(sdk: Int): Boolean = sdk >= 26      // channels exist API 26+

    /** ActivityCompat.requestPermissions(POST_NOTIFICATIONS) runtime grant. */
    fun needsNotificationPermission(sdk: Int): Boolean = sdk >= 33

    /** startForegroundService is API 26+. */
    fun usesStartForegroundService(sdk: Int): Boolean = sdk >= 26

    /** foregroundServiceType must be declared from API 34. */
    fun needsForegroundServiceType(sdk: Int): Boolean = sdk >= 34

    /** PixelCopy.request(Window, ...) is API 26+. */
    fun canPixelCopyWindow(sdk: Int): Boolean = sdk >= 26

    /** Start-enforcement arrived in Android 10. */
    fun backgroundActivityStartRestricted(sdk: Int): Boolean = sdk >= 29

    /** REQUEST_INSTALL_PACKAGES + per-app unknown-sources settings screen. */
    fun perAppUnknownSources(sdk: Int): Boolean = sdk >= 26

    /** canScheduleExactAlarms + SCHEDULE_EXACT_ALARM are API 31+. */
    fun exactAlarmNeedsCheck(sdk: Int): Boolean = sdk >= 31

    /** Installs without user action can be requested from API 31. */
    fun canRequestNoUserActionInstall(sdk: Int): Boolean = sdk >= 31

    /** PendingIntent.FLAG_MUTABLE / FLAG_IMMUTABLE are API 31+. */
    fun pendingIntentNeedsMutabilityFlag(sdk: Int): Boolean = sdk >= 31

    /** java.time is desugared below API 26. */
    fun javaTimeIsDesugared(sdk: Int): Boolean = sdk < 26

    /** PackageInfo.getLongVersionCode is API 28+. */
    fun hasLongVersionCode(sdk: Int): Boolean = sdk >= 28
}
