package kz.prilano.hardware.crypto.pcsc.jacarta.aladdin;

import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;

/**
 * Placeholder until issue 3 (tokens over PC/SC) lands.
 */
public class AladdinJaCartaGammaObject extends GammaJaCartaGammaObject {
	public AladdinJaCartaGammaObject() {
		throw new UnsupportedOperationException("AladdinJaCartaGammaObject: issue 3");
	}
}
