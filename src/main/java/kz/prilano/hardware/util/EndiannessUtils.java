/*
 * Detects UTF-16 byte order from a byte order mark and swaps the bytes within two-byte units.
 */
package kz.prilano.hardware.util;

import java.nio.ByteOrder;

public class EndiannessUtils {
    public EndiannessUtils() {
    }

    /**
     * -2,-1 (0xFE 0xFF) means big-endian and -1,-2 means little-endian. Any other pair throws, and
     * an array shorter than two bytes throws ArrayIndexOutOfBoundsException.
     */
    public ByteOrder getEndianness(byte[] bytes) {
        if (bytes[0] == -2 && bytes[1] == -1) {
            return ByteOrder.BIG_ENDIAN;
        } else if (bytes[0] == -1 && bytes[1] == -2) {
            return ByteOrder.LITTLE_ENDIAN;
        } else {
            throw new IllegalArgumentException("Bytes not contains byte order mask");
        }
    }

    /**
     * Returns a new array with each byte pair swapped and leaves the input unchanged. Null gives
     * null, and an odd length throws ArrayIndexOutOfBoundsException.
     */
    public byte[] changeEndianness(byte[] array) {
        if (array == null) {
            return null;
        } else {
            byte[] result = new byte[array.length];

            for(int i = 0; i < array.length; i += 2) {
                result[i + 1] = array[i];
                result[i] = array[i + 1];
            }

            return result;
        }
    }
}
