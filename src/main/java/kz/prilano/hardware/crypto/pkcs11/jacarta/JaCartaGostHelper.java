/*
 * Holds a marker subclass of PKCS11GammaObject with a factory and a type test, so other code can
 * create JaCarta GOST objects and later tell them apart.
 */
package kz.prilano.hardware.crypto.pkcs11.jacarta;

import kz.prilano.hardware.crypto.pkcs11.PKCS11GammaObject;
import kz.prilano.hardware.jce.CryptoObject;

public class JaCartaGostHelper {

	/**
	 * GOST through the JaCarta PKCS#11 module.
	 */
	static class JaCartaGostObject extends PKCS11GammaObject {
	}

	public static CryptoObject createJaCartaGostObject() {
		return new JaCartaGostObject();
	}

	public static boolean isJaCartaGostObject(CryptoObject obj) {
		// Only instances from the factory, or from this package, match, and null gives false.
		return obj instanceof JaCartaGostObject;
	}
}
