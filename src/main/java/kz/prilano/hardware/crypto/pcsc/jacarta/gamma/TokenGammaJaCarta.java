/*
 * Wraps one PC/SC channel to a reader and turns each token operation into a single APDU. Each
 * operation returns the raw status and data in a ResponceCard without checking them; only
 * isObjectExists reduces the status to a boolean. selectApplet sends the ISO SELECT for the stored
 * AID so that the card routes the proprietary commands to that applet. It is the only command not
 * sent through send.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import kz.prilano.hardware.crypto.pcsc.PcscHelper;
import kz.prilano.hardware.crypto.pcsc.ResponceCard;
import kz.prilano.hardware.util.UtilCM;

/**
 * APDU commands of the Gamma applet, sent over PC/SC to the reader given by name. Object names
 * travel in the platform charset; where a name precedes other data it is prefixed by its length.
 * Keys and signatures are big-endian: x||y and r||s, 32 bytes each. Status words are
 * GammaJaCartaErrorId's.
 */
public class TokenGammaJaCarta {

	/** AID of the Gamma applet on JaCarta (DeviceList's GAMMA_JACARTA_APPLET) */
	public static final byte[] GAMMA_JACARTA_AID = {(byte) 0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D, 0x61, 0x74, 0x65, 0x63, 0x68, 0x00};

	/**
	 * Class byte of every proprietary command; SELECT alone uses class 0x00.
	 */
	private static final int CLA = 0x80;
	private static final int INS_RESET = 0x10;
	private static final int INS_VERIFY_PIN = 0x20;
	private static final int INS_CHANGE_PIN = 0x24;
	private static final int INS_CREATE_KEY = 0x30;
	private static final int INS_SIGNATURE = 0x32;
	private static final int INS_MAKE_DH = 0x34;
	private static final int INS_OBJECT_COUNT = 0x40;
	private static final int INS_OBJECT_NAME = 0x42;
	private static final int INS_OBJECT_EXISTS = 0x44;
	private static final int INS_KEY_ALG_ID = 0x46;
	private static final int INS_PUBLIC_KEY = 0x48;
	private static final int INS_GET_CERTIFICATE = 0x4A;
	private static final int INS_SET_CERTIFICATE = 0x4C;
	private static final int INS_DELETE_OBJECT = 0x4E;
	private static final int INS_STATUS = 0x50;

	/**
	 * Opened once in the constructor; every command of this instance goes over it.
	 */
	private CardChannel channel;
	/**
	 * The applet that selectApplet selects; subclasses pass their own AID through the two-argument
	 * constructor.
	 */
	private byte[] aid;

	public TokenGammaJaCarta(String readerName) throws CardException {
		this(readerName, GAMMA_JACARTA_AID);
	}

	public TokenGammaJaCarta(String readerName, byte[] aid) throws CardException {
		this.channel = PcscHelper.openChannel(readerName);
		this.aid = aid;
	}

	/**
	 * Ne 65536 asks for the largest extended response; a null data array gives a command with no
	 * body.
	 */
	private ResponceCard send(int ins, int p1, int p2, byte[] data) throws CardException {
		// Extended length, so that certificates fit in one command and one response
		return new ResponceCard(channel.transmit(new CommandAPDU(CLA, ins, p1, p2, data, 65536)));
	}

	/**
	 * The length is cast to a single byte, so it stays exact only up to 255 bytes; for example
	 * name "K1" with data {5} gives {2, 'K', '1', 5}.
	 */
	private static byte[] named(String name, byte[] data) {
		byte[] nameBytes = name.getBytes();
		return UtilCM.concat(UtilCM.concat(new byte[] {(byte) nameBytes.length}, nameBytes), data);
	}

	public ResponceCard selectApplet() throws CardException {
		// SELECT by AID (P1 0x04, P2 0x00) with no expected length.
		return new ResponceCard(channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid)));
	}

	public ResponceCard resetCard() throws CardException {
		return send(INS_RESET, 0, 0, null);
	}

	public ResponceCard verifyPin(String pass) throws CardException {
		// The PIN goes as raw bytes with no length prefix, since it is the whole body.
		return send(INS_VERIFY_PIN, 0, 0, pass.getBytes());
	}

	public ResponceCard changePin(String oldPass, String newPass) throws CardException {
		// Only the old PIN gets the prefix, which lets the card split the two; "1234" and "5678"
		// give {4, '1','2','3','4','5','6','7','8'}.
		return send(INS_CHANGE_PIN, 0, 0, named(oldPass, newPass.getBytes()));
	}

	public ResponceCard createKey(String name, byte keyAlgID) throws CardException {
		// The algorithm id travels in P1; the name fills the whole body without a prefix.
		return send(INS_CREATE_KEY, keyAlgID, 0, name.getBytes());
	}

	public ResponceCard signature(String name, byte[] data) throws CardException {
		return send(INS_SIGNATURE, 0, 0, named(name, data));
	}

	public ResponceCard getObjectCount() throws CardException {
		return send(INS_OBJECT_COUNT, 0, 0, null);
	}

	public ResponceCard getObjectName(short index) throws CardException {
		// The 16-bit index is split into P1 (high byte) and P2 (low byte); for example index 300
		// gives P1 1 and P2 44.
		return send(INS_OBJECT_NAME, index >> 8, index & 0xFF, null);
	}

	/**
	 * Type 0 is a key, type 2 a certificate.
	 */
	public boolean isObjectExists(String name, short type) throws CardException {
		// The type goes in P1; any status other than NO_ERROR counts as the object being absent.
		return send(INS_OBJECT_EXISTS, type, 0, name.getBytes()).getRetCode() == GammaJaCartaErrorId.NO_ERROR;
	}

	public ResponceCard getKeyAlgID(String name) throws CardException {
		return send(INS_KEY_ALG_ID, 0, 0, name.getBytes());
	}

	public ResponceCard getPublicKey(String name) throws CardException {
		return send(INS_PUBLIC_KEY, 0, 0, name.getBytes());
	}

	public ResponceCard getCertificate(String name) throws CardException {
		return send(INS_GET_CERTIFICATE, 0, 0, name.getBytes());
	}

	public ResponceCard setCertificate(String name, byte[] cert) throws CardException {
		return send(INS_SET_CERTIFICATE, 0, 0, named(name, cert));
	}

	public ResponceCard deleteObject(String name) throws CardException {
		return send(INS_DELETE_OBJECT, 0, 0, name.getBytes());
	}

	public ResponceCard getStatus() throws CardException {
		return send(INS_STATUS, 0, 0, null);
	}

	public ResponceCard makeDH(String name, byte[] publicKey, byte[] ukm) throws CardException {
		// The body is the length-prefixed name followed by the peer public key and the UKM, with
		// no lengths between the last two.
		return send(INS_MAKE_DH, 0, 0, named(name, UtilCM.concat(publicKey, ukm)));
	}
}
