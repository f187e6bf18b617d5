/*
 * Status codes compared with token replies; NO_ERROR, 0x9000, is the ISO 7816 success word.
 */
package kz.prilano.hardware.crypto.pcsc;

public class ErrorId {

	public static final int NO_ERROR = 0x9000;
	
	public static final int ERROR_PIN_IS_ALREADY_SET = 0x0104;
	public static final int ERROR_TOKEN_NOT_INIT = 0x0102;
	public static final int ERROR_NOT_AUTHENTICATED = 0x00A0;
	public static final int ERROR_PIN_LIMIT_EXCEEDED = 0x00A4;
}
