package kz.prilano.hardware.crypto.pcsc.javatoken.gamma;

import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;

/**
 * Placeholder until issue 3 (tokens over PC/SC) lands.
 */
public class GammaJavaTokenGammaObject extends GammaJaCartaGammaObject {
	public GammaJavaTokenGammaObject() {
		throw new UnsupportedOperationException("GammaJavaTokenGammaObject: issue 3");
	}
}
