package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import javax.smartcardio.CardException;

import kz.prilano.hardware.crypto.pcsc.ResponceCard;

/**
 * Placeholder until issue 3 (tokens over PC/SC) lands.
 */
public class TokenGammaJaCarta {
	public TokenGammaJaCarta(String readerName) {}
	private ResponceCard todo() throws CardException { throw new UnsupportedOperationException("TokenGammaJaCarta: issue 3"); }
	public ResponceCard selectApplet() throws CardException { return todo(); }
	public ResponceCard resetCard() throws CardException { return todo(); }
	public ResponceCard verifyPin(String pass) throws CardException { return todo(); }
	public ResponceCard changePin(String oldPass, String newPass) throws CardException { return todo(); }
	public ResponceCard createKey(String name, byte keyAlgID) throws CardException { return todo(); }
	public ResponceCard signature(String name, byte[] data) throws CardException { return todo(); }
	public ResponceCard getObjectCount() throws CardException { return todo(); }
	public ResponceCard getObjectName(short index) throws CardException { return todo(); }
	public boolean isObjectExists(String name, short type) throws CardException { todo(); return false; }
	public ResponceCard getKeyAlgID(String name) throws CardException { return todo(); }
	public ResponceCard getPublicKey(String name) throws CardException { return todo(); }
	public ResponceCard getCertificate(String name) throws CardException { return todo(); }
	public ResponceCard setCertificate(String name, byte[] cert) throws CardException { return todo(); }
	public ResponceCard deleteObject(String name) throws CardException { return todo(); }
	public ResponceCard getStatus() throws CardException { return todo(); }
	public ResponceCard makeDH(String name, byte[] publicKey, byte[] ukm) throws CardException { return todo(); }
}
