/*
 * Pairs a card key name with the public key bytes the token returned.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import kz.prilano.hardware.jce.JCEPublicKey;

public class GammaJaCartaPublicKey extends JCEPublicKey {

	public GammaJaCartaPublicKey(String name, byte[] pKey) {
		this.name = name;
		this.pKey = pKey;
	}
}
