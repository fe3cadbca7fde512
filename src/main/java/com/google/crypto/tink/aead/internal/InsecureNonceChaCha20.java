/*
 * Builds the initial sixteen-word block state for ChaCha20 or XChaCha20 from a 32-byte key,
 * choosing by classId: 0 selects the 96-bit-nonce layout and any other value the 192-bit one. The
 * constructor converts the key to eight ints and keeps them in the inherited arrays field, which
 * both layouts read. Nonces arrive as int arrays, so their lengths count 32-bit words.
 */
package com.google.crypto.tink.aead.internal;

import java.security.InvalidKeyException;
import java.util.Arrays;

import kotlinx.serialization.json.internal.CharArrayPoolBase;

public final class InsecureNonceChaCha20 extends CharArrayPoolBase {
    public final int classId;

    public InsecureNonceChaCha20(byte[] keyBytes, int charsTotal, int classId) throws InvalidKeyException {
        this.classId = classId;
        if (keyBytes.length != 32) {
            throw new InvalidKeyException("The key length in bytes must be 32.");
        }
        this.arrays = ChaCha20Util.toIntArray(keyBytes);
        this.charsTotal = charsTotal;
    }

    @Override
    public final int[] createInitialState(int[] nonce, int counter) {
        switch (this.classId) {
            case 0:
                if (nonce.length != 3) {
                    throw new IllegalArgumentException(String.format("ChaCha20 uses 96-bit nonces, but got a %d-bit nonce", Integer.valueOf(nonce.length * 32)));
                }
                // Layout: the constants, then the eight key words up to word 12, which takes the
                // block counter, and the three nonce words in 13 to 15.
                int[] state = new int[16];
                int[] key = (int[]) this.arrays;
                int[] sigma = ChaCha20Util.SIGMA;
                System.arraycopy(sigma, 0, state, 0, sigma.length);
                System.arraycopy(key, 0, state, sigma.length, 8);
                state[12] = counter;
                System.arraycopy(nonce, 0, state, 13, nonce.length);
                return state;
            default:
                if (nonce.length != 6) {
                    throw new IllegalArgumentException(String.format("XChaCha20 uses 192-bit nonces, but got a %d-bit nonce", Integer.valueOf(nonce.length * 32)));
                }
                int[] xState = new int[16];
                int[] subkeyState = new int[16];
                int[] xKey = (int[]) this.arrays;
                int[] xSigma = ChaCha20Util.SIGMA;
                // Derive a subkey from the key and the first 128 bits of the nonce
                System.arraycopy(xSigma, 0, subkeyState, 0, xSigma.length);
                System.arraycopy(xKey, 0, subkeyState, xSigma.length, 8);
                subkeyState[12] = nonce[0];
                subkeyState[13] = nonce[1];
                subkeyState[14] = nonce[2];
                subkeyState[15] = nonce[3];
                ChaCha20Util.shuffleState(subkeyState);
                // Keeps words 0 to 3 and 12 to 15 of the permuted state as the subkey; moving 12
                // to 15 into 4 to 7 lets copyOf take all eight at once.
                subkeyState[4] = subkeyState[12];
                subkeyState[5] = subkeyState[13];
                subkeyState[6] = subkeyState[14];
                subkeyState[7] = subkeyState[15];
                int[] subkey = Arrays.copyOf(subkeyState, 8);
                System.arraycopy(xSigma, 0, xState, 0, xSigma.length);
                System.arraycopy(subkey, 0, xState, xSigma.length, 8);
                // Counter in word 12, zero in word 13, and the last two nonce words in 14 and 15.
                xState[12] = counter;
                xState[13] = 0;
                xState[14] = nonce[4];
                xState[15] = nonce[5];
                return xState;
        }
    }

    @Override
    public final int nonceSizeInBytes() {
        switch (this.classId) {
            case 0:
                return 12;
            default:
                return 24;
        }
    }
}
