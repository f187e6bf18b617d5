/*
 * Drives a token's Gamma applet through TokenGammaJaCarta. init checks the parameter, builds the
 * token, selects the applet and resets the card; the other methods turn token commands into keys,
 * signatures, key lists and status values. Token replies land in the inherited responceCard field.
 * Apart from checkPassword's false case, a code other than NO_ERROR becomes a CardException
 * carrying the code in decimal, rethrown as JCEHardwareException. createKey, signature, deleteKey
 * and makeDH first run without the PIN; only on a not-authenticated reply (0x6414) do they verify
 * the password and retry once.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.gamma;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.CardException;

import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;
import kz.prilano.hardware.crypto.pcsc.exception.PcscException;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.jce.param.PcscParam;
import kz.prilano.hardware.util.DataConverter;
import kz.prilano.hardware.util.UtilCM;

public class GammaJaCartaGammaObject extends PcscGammaObject {

	/**
	 * Null until init runs. Every method except checkLicense calls through it, so using them
	 * before init throws NullPointerException.
	 */
	private TokenGammaJaCarta tokenGammaJaCarta = null;
	
	private byte[] license = {0, 0, 0, 0, 0};
	/**
	 * Returned by checkLicense. It is private and nothing here changes it, so that check always
	 * reports true.
	 */
	private boolean licState = true;

	public GammaJaCartaGammaObject() {}

	/**
	 * Must run before any other method. A null or non-PcscParam argument fails the instanceof
	 * test. That failure and any card error, including a select reply other than 0x9000, reach the
	 * caller as JCEHardwareException. The reset is sent only after a successful select.
	 */
	@Override
	public void init(CryptoParam param) {

		try {
			// Verification of param type.
			if (!(param instanceof PcscParam)) {
				throw new PcscException("Wrong parameter type");
			}
			this.param = (PcscParam) param;

			// Initialize token object
			tokenGammaJaCarta = createToken(this.param.getReaderName());
			
			// Selection of applet
			responceCard = tokenGammaJaCarta.selectApplet();
			if ( responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new PcscException("Gamma applet not available");
			} else {
				tokenGammaJaCarta.resetCard();
			}

		} catch (CardException e) {
			throw new JCEHardwareException(e);
		} catch (PcscException e) {
			throw new JCEHardwareException(e);
		}
	}

	/**
	 * The token whose applet this object drives; subclasses select the applet under their AID.
	 */
	protected TokenGammaJaCarta createToken(String readerName) throws CardException {
		return new TokenGammaJaCarta(readerName);
	}

	@Override
	public JCEKeyPair createKey(int algType, String name, String pass) {
		// Logs a trace line to standard output before any card command.
		System.out.printf("Interface: APDU, PCSC. Device: %s. Method: createKey.\n", "GammaJaCarta");
		
		JCEKeyPair ret = null;
		byte keyAlgID = 1;
		
		try {
			
			// Maps the algorithm type to the card's id, A to 1 and A_EX to 4. Any other type
			// throws IllegalArgumentException, which the CardException catch does not wrap.
			switch (algType) {
			case CryptoParam.TYPE_GOST_PARAM_A:
				keyAlgID = 1;
				break;
			case CryptoParam.TYPE_GOST_PARAM_A_EX:
				keyAlgID = 4;
				break;
			default:
				throw new IllegalArgumentException("Unknown algorithm type: " + algType);
			}
			
			responceCard = tokenGammaJaCarta.createKey(name, keyAlgID);
			
			// 0x6414 means the PIN is required, so pass is verified and the command sent once
			// more. A failed verify throws at once; a reply of 0x6414, for example, gives the
			// message 25620, since Integer.toString prints decimal.
			if (responceCard.getRetCode() == GammaJaCartaErrorId.ERROR_NOT_AUTHENTICATED) {
				responceCard = tokenGammaJaCarta.verifyPin(pass);
				if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				responceCard = tokenGammaJaCarta.createKey(name, keyAlgID);
			}

			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}

			// The private key keeps pass for later retries and the caller's algType, not the card
			// id. The byte cast loses nothing, since getKeyList assigns these constants to a byte
			// without a cast.
			ret = new JCEKeyPair(
					new GammaJaCartaPrivateKey(name, pass, (byte) algType),
					new GammaJaCartaPublicKey(name, responceCard.getData()));

		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		return ret;
	}

	/**
	 * Signs data with the card key named by privateKey and returns the reply data as is. The retry
	 * verifies privateKey's stored password, so a key built with a wrong one fails at verifyPin.
	 */
	@Override
	public byte[] signature(JCEPrivateKey privateKey, byte[] data) {
		System.out.printf("Interface: APDU, PCSC. Device: %s. Method: signature.\n", "GammaJaCarta");
		
		byte[] ret = null;
		
		try {
			
			responceCard = tokenGammaJaCarta.signature(privateKey.getName(), data);
			
			if (responceCard.getRetCode() == GammaJaCartaErrorId.ERROR_NOT_AUTHENTICATED) {
				responceCard = tokenGammaJaCarta.verifyPin(privateKey.getPass());
				if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				responceCard = tokenGammaJaCarta.signature(privateKey.getName(), data);
			}
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}			
			ret = responceCard.getData();

		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		return ret;
	}

	/**
	 * Walks card storage by index. Each object passing isObjectExists with type 0 and reporting
	 * algorithm id 1 or 4 becomes a pair with its public key, plus a certificate when a type 2
	 * object shares its name. pass is only stored; no PIN is verified. Any failing command aborts
	 * the whole listing.
	 */
	@Override
	public Enumeration<JCEKeyPair> getKeyList(String pass) {
		System.out.printf("Interface: APDU, PCSC. Device: %s. Method: getKeyList.\n", "GammaJaCarta");

		List<JCEKeyPair> ret = new LinkedList<JCEKeyPair>();
		
		try {
			
			// Getting quantity of objects in storage
			responceCard = tokenGammaJaCarta.getObjectCount();
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
			// The count is read from the reply data at offset 0; zero or a negative value runs no
			// iterations and leaves the list empty.
			short count = UtilCM.byteToShort(responceCard.getData(), 0, 1);
			
			// Parsing of storage
			for (int i = 0; i < count; i++) {
				// Getting object by id
				responceCard = tokenGammaJaCarta.getObjectName((short) i);
				if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				// Getting size of object name
				int sizeWithoutNulls = DataConverter.getSizeWithoutNulls(responceCard.getData(), 0);
				
				// Creation of name string
				String name = new String(UtilCM.copyByte(responceCard.getData(), 0, sizeWithoutNulls));
				if (tokenGammaJaCarta.isObjectExists(name, (short) 0)) {
					JCEKeyPair keyPair = new JCEKeyPair();

					// Getting key algorithm ID
					responceCard = tokenGammaJaCarta.getKeyAlgID(name);
					if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
						throw new CardException(Integer.toString(responceCard.getRetCode()));
					}
					
					// Getting key type from key algorithm ID
					byte keyAlgID = responceCard.getData()[0];
					byte algType = 0x00;
					switch (keyAlgID) {
					
					case 1:
						algType = CryptoParam.TYPE_GOST_PARAM_A;
						break;
					case 4:
						algType = CryptoParam.TYPE_GOST_PARAM_A_EX;
						break;
					// Inside the switch, continue advances the enclosing loop, so an object with
					// any other algorithm id is dropped along with its half-built pair.
					default:
						// Non-valid key type
						continue;
					}
					
					// Create of private key with known params
					keyPair.setPrivateKey(new GammaJaCartaPrivateKey(name, pass, algType));

					// Getting public key for private key which exists in e.Token and set its in the keyPair
					responceCard = tokenGammaJaCarta.getPublicKey(name);
					if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
						throw new CardException(Integer.toString(responceCard.getRetCode()));
					}
					keyPair.setPublicKey(new GammaJaCartaPublicKey(name, responceCard.getData()));
					
					// Checking of certificate for private key is present
					if (tokenGammaJaCarta.isObjectExists(name, (short) 2)) {
						// Getting of certificate
						responceCard = tokenGammaJaCarta.getCertificate(name);
						if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
							throw new CardException(Integer.toString(responceCard.getRetCode()));
						}
						keyPair.setCertBlob(responceCard.getData());
					}
					
					ret.add(keyPair);
				}
			}

		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		
		return UtilCM.makeEnumeration(ret.toArray());
	}

	/**
	 * Stores cert under the key's name. Any key type other than GammaJaCartaPrivateKey fails the
	 * cast with an unwrapped ClassCastException. There is no PIN retry, so a not-authenticated
	 * reply throws like any other code.
	 */
	@Override
	public void setCertificate(byte[] cert, JCEPrivateKey key) {
		System.out.printf("Interface: APDU, PCSC. Device: %s. Method: setCertificate.\n", "GammaJaCarta");
		
		try {
			GammaJaCartaPrivateKey privateKey = (GammaJaCartaPrivateKey) key;
			
			responceCard = tokenGammaJaCarta.setCertificate(privateKey.getName(), cert);
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
	}

	/**
	 * Deletes the card object called name, verifying pass and retrying once only when the first
	 * delete reports not authenticated.
	 */
	@Override
	public void deleteKey(String name, String pass) {
		System.out.printf("Interface: APDU, PCSC. Device: %s. Method: deleteKey.\n", "GammaJaCarta");
		
		try {
			
			responceCard = tokenGammaJaCarta.deleteObject(name);
			
			if (responceCard.getRetCode() == GammaJaCartaErrorId.ERROR_NOT_AUTHENTICATED) {
				responceCard = tokenGammaJaCarta.verifyPin(pass);
				if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				responceCard = tokenGammaJaCarta.deleteObject(name);
			}

			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
	}

	/**
	 * Returns true on 0x9000 and false on 0x6414; any other reply throws JCEHardwareException
	 * instead of returning false.
	 */
	@Override
	public boolean checkPassword(String pass) {
		boolean passwordCorrect = true;

		try {

			responceCard = tokenGammaJaCarta.verifyPin(pass);
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				
				// A rejected pin reports not authenticated; any other code is an error
				if (responceCard.getRetCode() != GammaJaCartaErrorId.ERROR_NOT_AUTHENTICATED) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				passwordCorrect = false;
			}

		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		return passwordCorrect;
	}

	/**
	 * Sends both PINs in one changePin command with no prior verifyPin; any reply but 0x9000
	 * throws.
	 */
	@Override
	public void changePassword(String oldPass, String newPass) {
		
		try {
			
			responceCard = tokenGammaJaCarta.changePin(oldPass, newPass);
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
	}

	@Override
	public boolean checkLicense() {
		return licState;
	}

	/**
	 * Converts the getStatus reply data from offset 3 with byteToShort; the short result widens to
	 * the returned int.
	 */
	@Override
	public int getFreeMemorySize() {
		int size = 0;
		
		try {
			
			responceCard = tokenGammaJaCarta.getStatus();
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
			size = UtilCM.byteToShort(responceCard.getData(), 3, 1);
			
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		
		return size;
	}

	/**
	 * Uses the same getStatus reply as getFreeMemorySize, turned into hex text by array2hex with
	 * arguments 9 and 8, so both depend on one reply layout.
	 */
	@Override
	public String getSerialNumber() {
		String number = null;
		
		try {
			
			responceCard = tokenGammaJaCarta.getStatus();
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
			number = UtilCM.array2hex(responceCard.getData(), 9, 8);
				
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		return number;
	}

	/**
	 * Sends the named private key, publicKey and ukm to the token's makeDH command with the same
	 * single PIN retry, and returns the reply data.
	 */
	@Override
	public byte[] makeDH(JCEPrivateKey privateKey, byte[] publicKey,
			byte[] ukm) {
		byte[] key = null;
		
		try {
			
			responceCard = tokenGammaJaCarta.makeDH(privateKey.getName(), publicKey, ukm);
			
			if (responceCard.getRetCode() == GammaJaCartaErrorId.ERROR_NOT_AUTHENTICATED) {
				responceCard = tokenGammaJaCarta.verifyPin(privateKey.getPass());
				if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
					throw new CardException(Integer.toString(responceCard.getRetCode()));
				}
				responceCard = tokenGammaJaCarta.makeDH(privateKey.getName(), publicKey, ukm);
			}
			
			if (responceCard.getRetCode() != GammaJaCartaErrorId.NO_ERROR) {
				throw new CardException(Integer.toString(responceCard.getRetCode()));
			}
			key = responceCard.getData();
			
		} catch (CardException e) {
			throw new JCEHardwareException(e);
		}
		return key;
	}
}
