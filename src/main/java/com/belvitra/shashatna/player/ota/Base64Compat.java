package com.belvitra.shashatna.player.ota;

// Base64 lookup table: accepts both the standard alphabet ('+', '/') and the
// URL-safe one ('-', '_'); every other character maps to -1.
public abstract class Base64Compat {
    public static final int[] table;

    static {
        // The table is indexed by char code, so callers must keep characters below 128.
        int[] iArr = new int[128];
        for (int i = 0; i < 128; i++) iArr[i] = -1;
        String url = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i2 = 0; i2 < 64; i2++) iArr[url.charAt(i2)] = i2;
        // '-' and '_' reuse the values of '+' and '/', so both alphabets decode the same.
        iArr[45] = 62;
        iArr[95] = 63;
        table = iArr;
    }
}
