/*
 * Encrypts or decrypts one 8-byte block with a key held as four 32-bit words in longs, for a set
 * number of rounds, 32 by default. The key comes from 32 hex characters or 16 bytes, through a
 * constructor or setKey later. The string encrypt reads and returns 16 hex characters with
 * big-endian words, while the byte methods read and write little-endian words in place. Every
 * method picks key words from the running sum, one from its low two bits and one from bits 11 and
 * 12.
 */
package com.garbezo.plugins.wyobiaccess.lib.security;

public class Xtea {
    /**
     * Four key words; each setKey overwrites all four.
     */
    long[] key = new long[4];
    /**
     * Round constant as hex, parsed again on every call.
     */
    String DELTA = "9E3779B9";
    /**
     * Rounds per block; decrypt starts its sum at delta times cycles, so it reverses encrypt only
     * with the same count.
     */
    int cycles  = 32;

    public Xtea() {
    }

    public Xtea(String key) {
        setKey(key);
    }

    public Xtea(String key, int cycles) {
        setKey(key);
        setCycles(cycles);
    }

    public Xtea(byte[] key) {
        setKey(key);
    }

    public Xtea(byte[] key, int cycles) {
        setKey(key);
        setCycles(cycles);
    }

    public void setKey(String keyData) {
        // Needs at least 24 characters; each 8-character slice becomes one word, e.g. "0000000A"
        // gives key[0] = 10, and the fourth word takes the rest of the string from index 24.
        key[0] = Long.parseLong(keyData.substring(0, 8), 16);
        key[1] = Long.parseLong(keyData.substring(8, 16), 16);
        key[2] = Long.parseLong(keyData.substring(16, 24), 16);
        key[3] = Long.parseLong(keyData.substring(24), 16);
    }

    // Words are assembled as int and sign-extended into the long key
    public void setKey(byte[] data) {
        // Reads bytes 0 to 15 little-endian, so data must hold at least 16; e.g. bytes 01 00 00 00
        // give key[0] = 1.
        key[0] = (data[0] & 0xFF) |
                ((data[1] & 0xFF) << 8) |
                ((data[2] & 0xFF) << 16) |
                ((data[3] & 0xFF) << 24);

        key[1] = (data[4] & 0xFF) |
                ((data[5] & 0xFF) << 8) |
                ((data[6] & 0xFF) << 16) |
                ((data[7] & 0xFF) << 24);

        key[2] = (data[8] & 0xFF) |
                ((data[9] & 0xFF) << 8) |
                ((data[10] & 0xFF) << 16) |
                ((data[11] & 0xFF) << 24);

        key[3] = (data[12] & 0xFF) |
                ((data[13] & 0xFF) << 8) |
                ((data[14] & 0xFF) << 16) |
                ((data[15] & 0xFF) << 24);
    }

    /**
     * Any value is accepted; zero rounds returns the block unchanged.
     */
    public void setCycles(int countCycles) {
        cycles = countCycles;
    }

    public String encrypt(String data) {
        // Masked to 32 bits so sum and the words stay unsigned within the long.
        long delta = Long.parseLong(DELTA,16) & 0xffffffffL;

        // Reads the first 16 hex characters, two per byte, most significant first; e.g.
        // "0102030400000000" gives v0 = 0x01020304 and v1 = 0.
        long v0 = (Long.parseLong(data.substring(0,2),16)<<24) +
                (Long.parseLong(data.substring(2,4),16)<<16) +
                (Long.parseLong(data.substring(4,6),16)<<8) +
                (Long.parseLong(data.substring(6,8),16));
        long v1 = (Long.parseLong(data.substring(8,10),16)<<24) +
                (Long.parseLong(data.substring(10,12),16)<<16) +
                (Long.parseLong(data.substring(12,14),16)<<8) +
                (Long.parseLong(data.substring(14,16),16));

        long sum = 0;
        for (int n = 0; n < cycles; n++) {
            // Each half-round is masked back to 32 bits; the second one reads sum after it has
            // advanced.
            v0 = (v0 + (((v1 << 4 & 0xffffffffL ^ v1 >>> 5) + v1) ^ (sum + key[(int)(sum & 3)]))) & 0xffffffffL;
            sum += delta;
            v1 = (v1 + (((v0 << 4 & 0xffffffffL ^ v0 >>> 5) + v0) ^ (sum + key[(int)(sum >>> 11 & 3)]))) & 0xffffffffL;
        }
        // Pads each word to 8 hex digits, so the result is always 16 characters.
        return String.format("%08X%08X", v0, v1);
    }

    public byte[] encrypt(byte[] data) {
        // Sum stays a long; each compound assignment below narrows its result back to int.
        long delta = Long.parseLong(DELTA,16);

        // data[0] is the low byte of v0 and data[4] the low byte of v1; data must hold at least 8
        // bytes.
        int v0 = (data[0] & 0xFF) |
                ((data[1] & 0xFF) << 8) |
                ((data[2] & 0xFF) << 16) |
                ((data[3] & 0xFF) << 24);

        int v1 = (data[4] & 0xFF) |
                ((data[5] & 0xFF) << 8) |
                ((data[6] & 0xFF) << 16) |
                ((data[7] & 0xFF) << 24);

        long sum = 0;
        for (int n = 0 ; n < cycles ; n++) {
            v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + key[(int)(sum & 3)]);
            sum += delta;
            v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + key[(int)(sum >>> 11 & 3)]);
        }

        // The result overwrites the caller's array, which is also returned.
        data[0] = (byte)(v0 & 0xFF);
        data[1] = (byte)(v0 >>> 8 & 0xFF);
        data[2] = (byte)(v0 >>> 16 & 0xFF);
        data[3] = (byte)(v0 >>> 24 & 0xFF);
        data[4] = (byte)(v1 & 0xFF);
        data[5] = (byte)(v1 >>> 8 & 0xFF);
        data[6] = (byte)(v1 >>> 16 & 0xFF);
        data[7] = (byte)(v1 >>> 24 & 0xFF);

        return data;
    }

    public byte[] decrypt(byte[] data) {
        long delta = Long.parseLong(DELTA, 16);

        int v0 = (data[0] & 0xFF) |
                ((data[1] & 0xFF) << 8) |
                ((data[2] & 0xFF) << 16) |
                ((data[3] & 0xFF) << 24);

        int v1 = (data[4] & 0xFF) |
                ((data[5] & 0xFF) << 8) |
                ((data[6] & 0xFF) << 16) |
                ((data[7] & 0xFF) << 24);

        // Starts from the sum encryption ends at and runs the rounds backwards, undoing v1 before
        // v0 in each.
        long sum = delta * cycles;
        for (int n = 0 ; n < cycles ; n++) {
            v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + key[(int)(sum >>> 11 & 3)]);
            sum -= delta;
            v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + key[(int)(sum & 3)]);
        }

        data[0] = (byte)(v0 & 0xFF);
        data[1] = (byte)(v0 >>> 8 & 0xFF);
        data[2] = (byte)(v0 >>> 16 & 0xFF);
        data[3] = (byte)(v0 >>> 24 & 0xFF);
        data[4] = (byte)(v1 & 0xFF);
        data[5] = (byte)(v1 >>> 8 & 0xFF);
        data[6] = (byte)(v1 >>> 16 & 0xFF);
        data[7] = (byte)(v1 >>> 24 & 0xFF);

        return data;
    }

    /**
     * Sizes are in bytes.
     */
    public int getBlockSize() {
        return 8;
    }

    public int getKeySize() {
        return 16;
    }
}
