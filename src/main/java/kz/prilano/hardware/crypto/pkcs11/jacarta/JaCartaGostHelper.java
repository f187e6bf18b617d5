package kz.prilano.hardware.crypto.pkcs11.jacarta;

import kz.prilano.hardware.jce.CryptoObject;

/**
 * Placeholder until issue 5 (PKCS#11 tokens) lands.
 */
public class JaCartaGostHelper {
	public static CryptoObject createJaCartaGostObject() { throw new UnsupportedOperationException("JaCartaGostHelper: issue 5"); }
	public static boolean isJaCartaGostObject(CryptoObject obj) { return false; }
}
