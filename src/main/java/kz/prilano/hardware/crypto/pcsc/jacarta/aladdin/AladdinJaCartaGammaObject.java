package kz.prilano.hardware.crypto.pcsc.jacarta.aladdin;

import javax.smartcardio.CardException;

import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;
import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.TokenGammaJaCarta;

/**
 * The Gamma applet on Aladdin JaCarta: the same commands under the applet AID of DeviceList's
 * ALADDIN_JACARTA_APPLET.
 */
public class AladdinJaCartaGammaObject extends GammaJaCartaGammaObject {

	private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x04, 0x48, 0x01, 0x01, 0x01, 0x06, 0x02};

	@Override
	protected TokenGammaJaCarta createToken(String readerName) throws CardException {
		return new TokenGammaJaCarta(readerName, AID);
	}
}
