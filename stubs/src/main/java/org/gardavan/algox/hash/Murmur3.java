// Stand-in for the maker's Murmur3: only the members this project calls.
package org.gardavan.algox.hash;

/**
 * MurmurHash3, x64 128-bit variant, seed 0.
 */
public abstract class Murmur3 {
    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The 128-bit hash of the bytes as 32 lowercase hex digits: the 16 digest bytes, that is h1
     * then h2, each in little-endian byte order.
     */
    public static String strHash128(byte[] data) {
        long[] hash = hash128(data, 0);
        StringBuilder sb = new StringBuilder(32);
        for (long h : hash) {
            for (int i = 0; i < 8; i++) {
                int b = (int) (h >>> (8 * i)) & 0xff;
                sb.append(HEX[b >>> 4]).append(HEX[b & 0x0f]);
            }
        }
        return sb.toString();
    }

    private static long[] hash128(byte[] data, int seed) {
        int length = data.length;
        long h1 = seed & 0xffffffffL;
        long h2 = seed & 0xffffffffL;
        int blocks = length / 16;
        for (int i = 0; i < blocks; i++) {
            long k1 = getLongLE(data, i * 16);
            long k2 = getLongLE(data, i * 16 + 8);

            k1 *= C1;
            k1 = Long.rotateLeft(k1, 31);
            k1 *= C2;
            h1 ^= k1;
            h1 = Long.rotateLeft(h1, 27);
            h1 += h2;
            h1 = h1 * 5 + 0x52dce729;

            k2 *= C2;
            k2 = Long.rotateLeft(k2, 33);
            k2 *= C1;
            h2 ^= k2;
            h2 = Long.rotateLeft(h2, 31);
            h2 += h1;
            h2 = h2 * 5 + 0x38495ab5;
        }

        // Tail: bytes 8..15 of the last partial block go to k2, bytes 0..7 to k1, little-endian.
        int tail = blocks * 16;
        int rest = length & 15;
        long k1 = 0;
        long k2 = 0;
        for (int i = rest - 1; i >= 8; i--) {
            k2 ^= (data[tail + i] & 0xffL) << (8 * (i - 8));
        }
        if (rest > 8) {
            k2 *= C2;
            k2 = Long.rotateLeft(k2, 33);
            k2 *= C1;
            h2 ^= k2;
        }
        for (int i = Math.min(rest, 8) - 1; i >= 0; i--) {
            k1 ^= (data[tail + i] & 0xffL) << (8 * i);
        }
        if (rest > 0) {
            k1 *= C1;
            k1 = Long.rotateLeft(k1, 31);
            k1 *= C2;
            h1 ^= k1;
        }

        h1 ^= length;
        h2 ^= length;
        h1 += h2;
        h2 += h1;
        h1 = fmix64(h1);
        h2 = fmix64(h2);
        h1 += h2;
        h2 += h1;
        return new long[] { h1, h2 };
    }

    private static long getLongLE(byte[] data, int offset) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xffL);
        }
        return value;
    }

    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }
}
