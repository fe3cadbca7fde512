package com.belvitra.shashatna.player.widgets;

// Text paragraph direction.
public enum TextDir { RTL, LTR }
