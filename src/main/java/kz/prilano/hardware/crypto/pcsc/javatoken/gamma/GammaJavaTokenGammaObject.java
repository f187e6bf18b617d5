package kz.prilano.hardware.crypto.pcsc.javatoken.gamma;

import javax.smartcardio.CardException;

import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;
import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.TokenGammaJaCarta;

/**
 * The Gamma applet on JavaToken: the same commands under the applet AID of DeviceList's
 * GAMMA_JAVA_TOKEN_APPLET.
 */
public class GammaJavaTokenGammaObject extends GammaJaCartaGammaObject {

	private static final byte[] AID = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x00};

	@Override
	protected TokenGammaJaCarta createToken(String readerName) throws CardException {
		return new TokenGammaJaCarta(readerName, AID);
	}
}
