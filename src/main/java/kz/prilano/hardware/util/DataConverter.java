package kz.prilano.hardware.util;

public class DataConverter {

    /**
     * The count of bytes from off up to the first zero byte or the end of data.
     */
    public static int getSizeWithoutNulls(byte[] data, int off) {
        int size = 0;
        while (off + size < data.length && data[off + size] != 0) {
            size++;
        }
        return size;
    }
}
