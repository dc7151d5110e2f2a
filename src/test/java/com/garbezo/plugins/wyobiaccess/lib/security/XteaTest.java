/*
 * Checks the app's Xtea on known blocks. It covers the hex-string form under a 32-digit hex key
 * and the byte-array form, which uses little-endian words, under the key bytes 0..15. It also
 * checks that a random block decrypts back to itself.
 */
package com.garbezo.plugins.wyobiaccess.lib.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class XteaTest {
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    @Test
    public void hexBlocksAreStandardXtea() {
        assertEquals("497DF3D072612CB5", new Xtea(KEY).encrypt("4142434445464748"));
        // the second word of this cipher is below 0x10000000: it keeps its leading zero
        assertEquals("9AED11490F539141", new Xtea(KEY).encrypt("0000000000000018"));
    }

    @Test
    public void byteBlocksAreLittleEndianXteaAndDecryptBack() {
        // These are the same key bytes as KEY's hex digits, 00 to 0F.
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
        }
        Xtea xtea = new Xtea(key);
        byte[] cipher = xtea.encrypt("ABCDEFGH".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xE7, 0x69, 0x7E, 0x00, 0x6E, (byte) 0xE9, 0x21}, cipher);

        byte[] plain = new byte[8];
        // The fixed seed 7 keeps the block the same on every run. clone keeps plain intact as the
        // expected value in case encrypt writes into its argument.
        new Random(7).nextBytes(plain);
        assertArrayEquals(plain, xtea.decrypt(xtea.encrypt(plain.clone())));
    }
}
