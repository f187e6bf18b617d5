package kz.prilano.hardware.crypto.pcsc.kztoken;

import javax.smartcardio.CardException;

import kz.prilano.hardware.crypto.pcsc.ResponceCard;

/**
 * Placeholder until issue 4 (KzToken) lands.
 */
public class TokenKzToken {
    public TokenKzToken(String readerName) throws CardException {}
    private ResponceCard todo() throws CardException { throw new UnsupportedOperationException("TokenKzToken: issue 4"); }
    public ResponceCard isContainer() throws CardException { return todo(); }
    public ResponceCard readContainer() throws CardException { return todo(); }
    public ResponceCard writeContainer(byte[] data) throws CardException { return todo(); }
    public ResponceCard verifyPin(byte ref, String pin) throws CardException { return todo(); }
    public ResponceCard changePin(byte ref, String newPin) throws CardException { return todo(); }
    public ResponceCard genKeyPair(int algType, byte id) throws CardException { return todo(); }
    public ResponceCard signature(byte id, byte[] hash) throws CardException { return todo(); }
    public boolean isObjectExists(byte id, short type) throws CardException { todo(); return false; }
    public byte getKeyAlgID(byte id) throws CardException { todo(); return 0; }
    public ResponceCard getPublicKey(byte id) throws CardException { return todo(); }
    public ResponceCard getCertificate(byte id) throws CardException { return todo(); }
    public ResponceCard setCertificate(byte id, byte[] cert) throws CardException { return todo(); }
    public ResponceCard delObject(byte id) throws CardException { return todo(); }
    public ResponceCard getStatus() throws CardException { return todo(); }
    public ResponceCard getSerial() throws CardException { return todo(); }
}
