package com.belvitra.shashatna.player.device;

// Class of the active network.
public enum NetKind { WIFI, ETHERNET, CELLULAR, OTHER, NONE }
