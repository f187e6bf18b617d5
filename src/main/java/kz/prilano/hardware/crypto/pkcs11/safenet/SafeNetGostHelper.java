/*
 * Holds a marker subclass of PKCS11GammaObject with a factory and a type test, so callers can
 * create SafeNet GOST objects and later recognise them among CryptoObjects.
 */
package kz.prilano.hardware.crypto.pkcs11.safenet;

import kz.prilano.hardware.crypto.pkcs11.PKCS11GammaObject;
import kz.prilano.hardware.jce.CryptoObject;

public class SafeNetGostHelper {

	/**
	 * GOST through the SafeNet (eToken) PKCS#11 module.
	 */
	static class SafeNetGostObject extends PKCS11GammaObject {
	}

	public static CryptoObject createSafeNetGostObject() {
		return new SafeNetGostObject();
	}

	public static boolean isSafeNetGostObject(CryptoObject obj) {
		// Only instances from the factory, or from this package, match, and null gives false.
		return obj instanceof SafeNetGostObject;
	}
}
