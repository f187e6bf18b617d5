package kz.prilano.hardware.crypto.pkcs11;

import kz.prilano.hardware.jce.JCEPrivateKey;

public class PKCS11PrivateKey extends JCEPrivateKey {

	/**
	 * algoritm is "RSA" or "ECGOST3410"; the key is found on the token by its label, the name.
	 */
	public PKCS11PrivateKey(String name, String pass, byte algId, String algoritm) {
		this.name = name;
		this.pass = pass;
		this.algId = algId;
		this.algoritm = algoritm;
	}
}
