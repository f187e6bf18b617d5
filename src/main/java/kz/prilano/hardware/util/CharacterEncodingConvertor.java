/*
 * Replaces characters in a string by position in parallel lookup arrays, working either on
 * two-byte UTF-16 code units at the byte level or on chars directly. The byte path encodes with a
 * byte order mark, asks EndiannessUtils which order was used, and compares each table pair in that
 * order. The char path needs no byte order. In both paths the entry at index j of the source array
 * is replaced by the entry at index j of the target array.
 */
package kz.prilano.hardware.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

public class CharacterEncodingConvertor {
    /**
     * Each table is a flat run of two-byte pairs with the high byte first, so entry k sits at
     * indexes 2k and 2k+1.
     */
    public static final byte[] tablePart1251k = new byte[]{(byte)0x04, (byte)0xB0 ,(byte)0x04, (byte)0x92 ,(byte)0x04, (byte)0x93 ,(byte)0x04, (byte)0xE8 ,(byte)0x04, (byte)0xA2 ,(byte)0x04, (byte)0x9A ,(byte)0x04, (byte)0xBA ,(byte)0x04, (byte)0xAE ,(byte)0x04, (byte)0xB1 ,(byte)0x04, (byte)0xE9 ,(byte)0x04, (byte)0xA3 ,(byte)0x04, (byte)0x9B ,(byte)0x04, (byte)0xBB ,(byte)0x04, (byte)0xAF ,(byte)0x04, (byte)0x96 ,(byte)0x04, (byte)0xB2 ,(byte)0x04, (byte)0xB3 ,(byte)0x04, (byte)0x97 ,(byte)0x04, (byte)0xD8 ,(byte)0x04, (byte)0xD9};
    public static final byte[] tablePart1251 = new byte[] {(byte)0x04, (byte)0x02, (byte)0x04, (byte)0x03, (byte)0x04, (byte)0x53, (byte)0x04, (byte)0x09, (byte)0x04, (byte)0x0A, (byte)0x04, (byte)0x0C, (byte)0x04, (byte)0x0B, (byte)0x04, (byte)0x0F, (byte)0x04, (byte)0x52, (byte)0x04, (byte)0x59, (byte)0x04, (byte)0x5A, (byte)0x04, (byte)0x5C, (byte)0x04, (byte)0x5B, (byte)0x04, (byte)0x5F, (byte)0x04, (byte)0x08, (byte)0x04, (byte)0x90, (byte)0x04, (byte)0x91, (byte)0x04, (byte)0x58, (byte)0x04, (byte)0x05, (byte)0x04, (byte)0x55};

    /**
     * Parallel char arrays of equal length: position k in one corresponds to position k in the
     * other, so either can serve as the source.
     */
    public static final char[] kazChars = {'\u04B0','\u0492','\u0493','\u04E8','\u04A2','\u049A','\u04BA','\u04AE','\u04B1','\u04E9','\u04A3','\u049B','\u04BB','\u04AF','\u0496','\u04B2','\u04B3','\u0497','\u04D8','\u04D9'};
    public static final char[] rusChars = {'\u0402','\u0403','\u0453','\u0409','\u040A','\u040C','\u040B','\u040F','\u0452','\u0459','\u045A','\u045C','\u045B','\u045F','\u0408','\u0490','\u0491','\u0458','\u0405','\u0455'};

    private EndiannessUtils endiannessUtils = new EndiannessUtils();

    public CharacterEncodingConvertor(){
    }

    /**
     * Both tables must be non-null, and toTable must be at least as long as fromTable, because
     * each matching index j is read from it.
     */
    public String convert(String data, byte[] fromTable, byte[] toTable) throws UnsupportedEncodingException {
        if(fromTable == null){
            throw new IllegalArgumentException("fromTable parameter must not be null");
        }
        if(toTable == null){
            throw new IllegalArgumentException("toTable parameter must not be null");
        }

        // The UTF-16 encoding places a byte order mark at the front, which is what the endianness
        // check below reads.
        byte[] unicodeString = data.getBytes("UNICODE");
        ByteOrder byteOrder = null;

        for(int i = 0; i < unicodeString.length; i+=2){
            // The first two bytes carry the byte order mark
            if(i == 0){
                // The order is read once, at the first pair, and reused for every later pair.
                byteOrder = endiannessUtils.getEndianness(unicodeString);
            }
            // The loop does not stop at a match, so a unit that was just replaced is still
            // compared with later entries.
            for (int j = 0; j < fromTable.length; j+=2) {
                if(byteOrder.equals(ByteOrder.BIG_ENDIAN)){
                    if(unicodeString[i] == fromTable[j] && unicodeString[i+1] == fromTable[j+1]){
                        unicodeString[i] = toTable[j];
                        unicodeString[i+1] = toTable[j+1];
                    }
                }else if(byteOrder.equals(ByteOrder.LITTLE_ENDIAN)){
                    // In little-endian data the bytes of each unit are stored swapped, so the
                    // table pair (0x04,0x02) matches the stored bytes 0x02,0x04 and is written
                    // back in the same swapped order.
                    if(unicodeString[i] == fromTable[j+1] && unicodeString[i+1] == fromTable[j]){
                        unicodeString[i] = toTable[j+1];
                        unicodeString[i+1] = toTable[j];
                    }
                }
            }
        }

        // Decoding with the same charset reads the byte order mark and drops it, so it does not
        // show up in the result.
        return new String(unicodeString, "UNICODE");
    }

    public String convert(String data, char[] fromChars, char[] toChars) throws UnsupportedEncodingException {
        if(fromChars == null){
            throw new IllegalArgumentException("fromChars parameter must not be null");
        }
        if(toChars == null){
            throw new IllegalArgumentException("toChars parameter must not be null");
        }

        // The work is done on a copy of the string's chars; the first match for each char wins
        // because of the break.
        char[] chars = new char[data.length()];
        data.getChars(0, data.length(), chars, 0);

        for(int i = 0; i < chars.length; i++){
            for (int j = 0; j < fromChars.length; j++) {
                if(chars[i] == fromChars[j]){
                    chars[i] = toChars[j];
                    break;
                }
            }
        }

        return new String(chars);
    }
}
