package kz.prilano.hardware.crypto.pkcs11;

import kz.prilano.hardware.jce.JCEPublicKey;

public class PKCS11PublicKey extends JCEPublicKey {

	/**
	 * pKey is the RSA modulus (BigInteger.toByteArray()) or the GOST x||y, big-endian.
	 */
	public PKCS11PublicKey(String name, byte[] pKey) {
		this.name = name;
		this.pKey = pKey;
	}
}
