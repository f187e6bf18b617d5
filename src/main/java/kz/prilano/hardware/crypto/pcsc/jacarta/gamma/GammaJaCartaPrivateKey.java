/*
 * Card key reference holding a name, the password for PIN retries and an algorithm id, labelled
 * ECGOST3410.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import kz.prilano.hardware.jce.JCEPrivateKey;

public class GammaJaCartaPrivateKey extends JCEPrivateKey {

	public GammaJaCartaPrivateKey(String name, String pass, byte algId) {
		this.name = name;
		this.pass = pass;
		this.algId = algId;
		algoritm = "ECGOST3410";
	}
}
