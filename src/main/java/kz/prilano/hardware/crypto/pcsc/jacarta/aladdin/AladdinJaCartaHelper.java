/*
 * Builds an AladdinJaCartaGammaObject; any Throwable, even an Error, becomes a RuntimeException
 * carrying only a fixed message.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.aladdin;

import kz.prilano.hardware.jce.CryptoObject;

public class AladdinJaCartaHelper {

	public static CryptoObject createAladdinJaCartaGammaObject() {
		try {
			return new AladdinJaCartaGammaObject();
		} catch (Throwable t) {
			throw new RuntimeException("AladdinJaCartaGammaObject not implemented");
		}
	}
}
