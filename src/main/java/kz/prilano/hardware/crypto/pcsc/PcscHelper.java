/*
 * Static helpers that test for PcscGammaObject and open a card channel by reader name.
 */
package kz.prilano.hardware.crypto.pcsc;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import kz.prilano.hardware.jce.CryptoObject;

public class PcscHelper {

	public static boolean isPcscGammaObject(CryptoObject o) {
		boolean ret = false;
		if(o instanceof PcscGammaObject) {
			ret = true;
		}
		return ret;
	}

	/**
	 * The basic channel to the card in the reader of that name.
	 */
	public static CardChannel openChannel(String readerName) throws CardException {
		// An unknown name yields null, reported here as CardException. With "*", connect picks any
		// available protocol, and the basic channel is logical channel 0.
		CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(readerName);
		if (terminal == null) {
			throw new CardException("Reader not found: " + readerName);
		}
		return terminal.connect("*").getBasicChannel();
	}
}
