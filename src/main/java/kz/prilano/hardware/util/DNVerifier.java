/*
 * Checks a string for any character from a fixed set and reports the first one found.
 */
package kz.prilano.hardware.util;

public class DNVerifier {
    public static final char[] INCORRECT_CHARS_IN_GEN = new char[]{'/', '\\', '\"', ';', '+', '<', '>', '#', '\n'};

    public DNVerifier() {
    }

    /**
     * Returns true on the first hit and prints that character to standard output. An empty string
     * returns false, and a null string throws NullPointerException.
     */
    public Boolean isHaveIncorrectChar(String str) {
        char[] strCharArray = str.toCharArray();

        for(char strChar : strCharArray) {
            for(char incorrectChar : INCORRECT_CHARS_IN_GEN) {
                if (strChar == incorrectChar) {
                    System.out.println("incorrectChar: " + incorrectChar);
                    return true;
                }
            }
        }

        return false;
    }
}
