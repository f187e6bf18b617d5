package kz.prilano.hardware.crypto.pcsc;

import kz.prilano.hardware.jce.CryptoObject;

public class PcscHelper {

	/**
	 * True only for PcscGammaObject and its subclasses; null gives false.
	 */
	public static boolean isPcscGammaObject(CryptoObject o) {
		boolean ret = false;
		if(o instanceof PcscGammaObject) {
			ret = true;
		}
		return ret;
	}
}
