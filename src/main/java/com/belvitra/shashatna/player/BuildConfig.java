package com.belvitra.shashatna.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvitra.shashatna.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean OTA_KEY_IS_TEST = false;
  public static final String OTA_PUBLIC_KEY = "RpigaqTyF88ciGUdYSLKAGqkq8bcQH5J4dfExLoFgsc=";
  public static final String DEFAULT_SERVER_URL = "https://player-backend.example";
  public static final String DEFAULT_SETTINGS_PIN = "1234";
}
