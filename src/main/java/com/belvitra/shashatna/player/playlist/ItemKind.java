package com.belvitra.shashatna.player.playlist;

// Kind of a playlist item; anything not recognised is UNKNOWN.
public enum ItemKind { IMAGE, VIDEO, PDF, WEB, CLOCK, TICKER, PRAYER_TIMES, WEATHER, TEXT, QR, UNKNOWN }
