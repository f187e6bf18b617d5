/*
 * A checked exception that carries only a message text.
 */
package kz.prilano.hardware.crypto.pcsc.exception;

@SuppressWarnings("serial")
public class PcscException extends Exception {

	public PcscException(String msg) {
		super(msg);
	}
}
