/*
 * Static entry points for hardware token objects: three factory methods each build a CryptoObject
 * for a different token type, devices returns the device map, and isPKCS11Object tells whether an
 * object is one of those types. The factories and devices turn any Throwable, Errors included,
 * into a RuntimeException whose message names the class that failed.
 */
package kz.prilano.hardware.crypto.pkcs11;

import java.util.Map;

import kz.prilano.hardware.crypto.pkcs11.jacarta.JaCartaGostHelper;
import kz.prilano.hardware.crypto.pkcs11.safenet.SafeNetGostHelper;
import kz.prilano.hardware.jce.CryptoObject;

public class PKCS11Helper {

	public static long CKM_GOSTR3410_KEY_PAIR_GEN = 0x1200;
	public static long CKM_GOSTR3410 = 0x1201;
	public static long CKK_GOSTR3410 = 0x30;
	
	public static CryptoObject createPKCS11GammaObject() {
		try {
			return new PKCS11GammaObject();
		} catch (Throwable e) {
			throw new RuntimeException("PKCS11GammaObject not implemented", e);
		}
	}
	
	public static CryptoObject createSafeNetGostObject() {
		try {
			return SafeNetGostHelper.createSafeNetGostObject();
		} catch (Throwable e) {
			throw new RuntimeException("SafeNetGostHelper not implemented", e);
		}
	}

	public static CryptoObject createJaCartaGostObject() {
		try {
			return JaCartaGostHelper.createJaCartaGostObject();
		} catch (Throwable e) {
			throw new RuntimeException("JaCartaGostHelper not implemented", e);
		}
	}
	
	public static Map<String,String> devices() {
		try {
			return PKCS11GammaObject.devices();
		} catch (Throwable e) {
			throw new RuntimeException("PKCS11GammaObject not implemented", e);
		}
	}

	/**
	 * The three checks run in order and stop at the first match; the result is false when none of
	 * them recognizes the object.
	 */
	public static boolean isPKCS11Object(CryptoObject obj) {
		boolean ret = false;

		if (obj instanceof PKCS11GammaObject) {
			ret = true;
		} else if (SafeNetGostHelper.isSafeNetGostObject(obj)) {
			ret = true;
		} else if (JaCartaGostHelper.isJaCartaGostObject(obj)) {
			ret = true;
		}
		
		return ret;
	}

}
