package kz.prilano.hardware.crypto.pkcs11.safenet;

import kz.prilano.hardware.jce.CryptoObject;

/**
 * Placeholder until issue 5 (PKCS#11 tokens) lands.
 */
public class SafeNetGostHelper {
	public static CryptoObject createSafeNetGostObject() { throw new UnsupportedOperationException("SafeNetGostHelper: issue 5"); }
	public static boolean isSafeNetGostObject(CryptoObject obj) { return false; }
}
