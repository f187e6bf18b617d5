/*
 * Copies the status word and data out of a smart card ResponseAPDU, so that callers can read both
 * later.
 */
package kz.prilano.hardware.crypto.pcsc;

import javax.smartcardio.ResponseAPDU;

/**
 * Ответ карты: слово состояния и данные.
 */
public class ResponceCard {
	private int retCode;
	private byte[] data;

	public ResponceCard(ResponseAPDU responseAPDU) {
		retCode = responseAPDU.getSW();
		data = responseAPDU.getData();
	}

	public int getRetCode() {
		return retCode;
	}

	public byte[] getData() {
		return data;
	}
}
