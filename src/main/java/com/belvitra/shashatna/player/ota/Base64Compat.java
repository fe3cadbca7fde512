package com.belvitra.shashatna.player.ota;

// Base64 lookup table: accepts both the standard alphabet ('+', '/') and the
// URL-safe one ('-', '_'); every other character maps to -1.
public abstract class Base64Compat {
    public static final int[] table;

    static {
        // The table is indexed by char code, so callers must keep characters below 128.
        int[] lookup = new int[128];
        for (int i = 0; i < 128; i++) lookup[i] = -1;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 64; i++) lookup[alphabet.charAt(i)] = i;
        // '-' and '_' reuse the values of '+' and '/', so both alphabets decode the same.
        lookup['-'] = 62;
        lookup['_'] = 63;
        table = lookup;
    }

    /** Decodes either alphabet, with or without '=' padding; null on any other character. */
    public static byte[] decode(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        if (end % 4 == 1) return null;
        byte[] out = new byte[end * 3 / 4];
        int acc = 0, bits = 0, n = 0;
        for (int i = 0; i < end; i++) {
            char c = s.charAt(i);
            int v = c < 128 ? table[c] : -1;
            if (v < 0) return null;
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (acc >> bits);
            }
        }
        return out;
    }
}
