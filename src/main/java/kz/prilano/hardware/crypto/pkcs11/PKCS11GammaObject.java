/*
 * Implements CryptoObject over a PKCS#11 module driven through the JDK's internal
 * sun.security.pkcs11 wrapper. init must run first: it loads the library named by PKCS11Param and
 * fixes the slot. Every other operation opens its own read-write session, logs in as user with the
 * PIN it is given, and logs out and closes the session in a finally block. Objects are found by
 * CKA_CLASS together with a CKA_ID equal to the UTF-8 bytes of the key name. The param's algorithm
 * decides which mechanisms, templates and byte orders apply: "gost" selects GOST, and anything
 * else RSA.
 */
package kz.prilano.hardware.crypto.pkcs11;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.jce.param.PKCS11Param;
import kz.prilano.hardware.util.UtilCM;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A token reached through its PKCS#11 module (PKCS11Param names it), on the first slot whose
 * description contains the reader name and that holds a token. A key pair's private and public keys
 * carry the object name as CKA_LABEL and its bytes as CKA_ID; its certificate carries both too.
 * RSA keys: algType 3, 4, 5 sign with 1024, 1536, 2048 bits, 6, 7, 8 exchange keys of those sizes.
 * GOST keys: algType 1, 2 on CryptoPro-A; the module's key and signature parts are little-endian.
 */
public class PKCS11GammaObject extends CryptoObject {

	/**
	 * Indexed by (algType - TYPE_RSA_KEY_1024) % 3, so the signing and the exchange type of one
	 * size share an entry; with the types numbered 3 to 8, type 7 gives index 1, that is 1536
	 * bits.
	 */
	private static final int[] RSA_BITS = {1024, 1536, 2048};
	/** DER of the CryptoPro-A parameter set OID 1.2.643.2.2.35.1 */
	private static final byte[] GOST_PARAMS_A = {0x06, 0x07, 0x2A, (byte) 0x85, 0x03, 0x02, 0x02, 0x23, 0x01};
	/** DER of the GOST 34.11 CryptoPro parameter set OID 1.2.643.2.2.30.1 */
	private static final byte[] GOST_DIGEST_PARAMS = {0x06, 0x07, 0x2A, (byte) 0x85, 0x03, 0x02, 0x02, 0x1E, 0x01};

	/**
	 * Set by init; isGost reads its algorithm on every call.
	 */
	private PKCS11Param param;
	private PKCS11 pkcs11;
	/**
	 * Stays -1 until init finds a slot; init throws if it finds none.
	 */
	private long slot = -1;

	/**
	 * Maps reader name to RSA device name for every "rsa" device.
	 */
	public static Map<String, String> devices() {
		// A TreeMap sorts the entries by reader name, and a reader listed twice keeps the last
		// device name.
		Map<String, String> devicesMap = new TreeMap<>();
		for (DeviceParameter deviceParameter : DeviceList.listOfDevices("rsa")) {
			if (deviceParameter.isRsa()) {
				devicesMap.put(deviceParameter.getReaderName(), deviceParameter.getRsaDeviceName());
			}
		}
		return devicesMap;
	}

	/**
	 * Throws for any other CryptoParam subtype before touching the library.
	 */
	@Override
	public void init(CryptoParam param) {
		if (!(param instanceof PKCS11Param)) {
			throw new JCEHardwareException("Wrong parameter type");
		}
		this.param = (PKCS11Param) param;
		try {
			pkcs11 = PKCS11.getInstance(this.param.getLibPKCS11(), "C_GetFunctionList", null, false);
			// The false argument lists every slot, with or without a token, so token presence is
			// checked slot by slot below.
			for (long each : pkcs11.C_GetSlotList(false)) {
				CK_SLOT_INFO slotInfo = pkcs11.C_GetSlotInfo(each);
				// This is a substring match on the slot description, which PKCS#11 pads with
				// blanks. A reader name contained in another reader's description matches both,
				// and the earlier slot in the module's list is taken.
				if (new String(slotInfo.slotDescription).contains(this.param.getReaderName())
						&& (slotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
					slot = each;
					break;
				}
			}
		} catch (Exception e) {
			// Library and slot errors alike are rethrown as the unchecked JCEHardwareException.
			throw new JCEHardwareException(e);
		}
		if (slot == -1) {
			throw new JCEHardwareException("Token not found for reader '" + this.param.getReaderName() + "'");
		}
	}

	private boolean isGost() {
		return "gost".equals(param.getAlgoritm());
	}

	/**
	 * If login fails, the session is closed before the error is rethrown, so callers have no open
	 * session to clean up on that path.
	 */
	private long openSession(String pass) throws PKCS11Exception {
		long session = pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
		try {
			pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pass.toCharArray());
		} catch (PKCS11Exception e) {
			pkcs11.C_CloseSession(session);
			throw e;
		}
		return session;
	}

	/**
	 * Errors are printed rather than thrown, so a logout failure in a finally block cannot replace
	 * the exception from the try block that called it.
	 */
	private void closeSession(long session) {
		try {
			pkcs11.C_Logout(session);
			pkcs11.C_CloseSession(session);
		} catch (PKCS11Exception e) {
			System.err.println("Closing PKCS#11 session: " + e.getMessage());
		}
	}

	/**
	 * Handles are read in batches of 16 until the module returns an empty batch.
	 * C_FindObjectsFinal runs even on error, because a session allows only one active search and
	 * the next search would otherwise fail.
	 */
	private long[] findObjects(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		pkcs11.C_FindObjectsInit(session, template);
		try {
			List<Long> handles = new LinkedList<>();
			for (long[] found = pkcs11.C_FindObjects(session, 16); found.length > 0; found = pkcs11.C_FindObjects(session, 16)) {
				for (long handle : found) {
					handles.add(handle);
				}
			}
			return handles.stream().mapToLong(Long::longValue).toArray();
		} finally {
			pkcs11.C_FindObjectsFinal(session);
		}
	}

	/**
	 * Reads a single attribute; the wrapper fills the value into the array element, which is then
	 * returned.
	 */
	private CK_ATTRIBUTE attribute(long session, long handle, long type) throws PKCS11Exception {
		CK_ATTRIBUTE[] attributes = {new CK_ATTRIBUTE(type)};
		pkcs11.C_GetAttributeValue(session, handle, attributes);
		return attributes[0];
	}

	/** Objects of a class with the object name's CKA_ID */
	private long[] findObjects(long session, long objectClass, String name) throws PKCS11Exception {
		return findObjects(session, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, objectClass),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, name.getBytes(StandardCharsets.UTF_8))});
	}

	/**
	 * Each char is narrowed to its low byte and the bytes are decoded as UTF-8, the reverse of
	 * createKey storing the name's UTF-8 bytes; a null value gives the empty name.
	 */
	private String label(long session, long handle) throws PKCS11Exception {
		char[] chars = attribute(session, handle, PKCS11Constants.CKA_LABEL).getCharArray();
		byte[] bytes = new byte[chars == null ? 0 : chars.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The public key as getpKey() gives it: the RSA modulus, or GOST x||y big-endian */
	private byte[] publicKey(long session, long handle) throws PKCS11Exception {
		if (isGost()) {
			// The index 0 passed to reverseParts marks where the coordinates start in the
			// CKA_VALUE bytes.
			return UtilCM.reverseParts(attribute(session, handle, PKCS11Constants.CKA_VALUE).getByteArray(), 0);
		}
		// toByteArray is signed, so a modulus with its top bit set gains a leading zero: a
		// 1024-bit modulus gives 129 bytes.
		return attribute(session, handle, PKCS11Constants.CKA_MODULUS).getBigInteger().toByteArray();
	}

	/**
	 * Both templates share the same label, id and CKA_TOKEN attribute objects, so the pair is
	 * stored on the token and found later by name.
	 */
	@Override
	public JCEKeyPair createKey(int algType, String name, String pass) {
		System.out.printf("Interface: PKCS#11. Device: %s. Method: createKey.\n", getDevName());
		CK_ATTRIBUTE label = new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, name.getBytes(StandardCharsets.UTF_8));
		CK_ATTRIBUTE id = new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, name.getBytes(StandardCharsets.UTF_8));
		CK_ATTRIBUTE token = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
		CK_MECHANISM mechanism;
		CK_ATTRIBUTE[] publicTemplate;
		CK_ATTRIBUTE[] privateTemplate;
		String algorithm;
		// GOST types are accepted only when the param is "gost", and RSA types only when it is
		// not; any other pairing throws before a session is opened.
		if (isGost() && (algType == CryptoParam.TYPE_GOST_PARAM_A || algType == CryptoParam.TYPE_GOST_PARAM_A_EX)) {
			mechanism = new CK_MECHANISM(PKCS11Helper.CKM_GOSTR3410_KEY_PAIR_GEN);
			publicTemplate = new CK_ATTRIBUTE[] {token, label, id, new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_GOSTR3410_PARAMS, GOST_PARAMS_A),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_GOSTR3411_PARAMS, GOST_DIGEST_PARAMS)};
			privateTemplate = new CK_ATTRIBUTE[] {token, label, id, new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_DERIVE, algType == CryptoParam.TYPE_GOST_PARAM_A_EX)};
			algorithm = "ECGOST3410";
		} else if (!isGost() && algType >= CryptoParam.TYPE_RSA_KEY_1024 && algType <= CryptoParam.TYPE_RSA_KEY_EX_2048) {
			// Types from TYPE_RSA_KEY_EX_1024 upward are exchange keys, which may also encrypt and
			// decrypt.
			boolean exchange = algType >= CryptoParam.TYPE_RSA_KEY_EX_1024;
			mechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
			publicTemplate = new CK_ATTRIBUTE[] {token, label, id, new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, exchange),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, (long) RSA_BITS[(algType - CryptoParam.TYPE_RSA_KEY_1024) % 3]),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, new byte[] {1, 0, 1})};
			privateTemplate = new CK_ATTRIBUTE[] {token, label, id, new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true), new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, exchange)};
			algorithm = "RSA";
		} else {
			throw new IllegalArgumentException("Unknown algorithm type: " + algType);
		}
		// The session stays 0 if openSession throws; the finally block still calls closeSession,
		// which only logs what fails.
		long session = 0;
		try {
			session = openSession(pass);
			// PKCS#11 returns the public key handle first and the private key handle second.
			long[] keys = pkcs11.C_GenerateKeyPair(session, mechanism, publicTemplate, privateTemplate);
			// The private key object keeps the PIN, so that signature can log in again later; the
			// public key is read back in the form publicKey gives.
			return new JCEKeyPair(new PKCS11PrivateKey(name, pass, (byte) algType, algorithm),
					new PKCS11PublicKey(name, publicKey(session, keys[0])));
		} catch (PKCS11Exception e) {
			throw new JCEHardwareException(e);
		} finally {
			closeSession(session);
		}
	}

	@Override
	public byte[] signature(JCEPrivateKey privateKey, byte[] toBeSigned) {
		System.out.printf("Interface: PKCS#11. Device: %s. Method: signature.\n", getDevName());
		long session = 0;
		try {
			session = openSession(privateKey.getPass());
			// The first private key whose CKA_ID matches the name is used; a key created under
			// another id is not found.
			long[] keys = findObjects(session, PKCS11Constants.CKO_PRIVATE_KEY, privateKey.getName());
			if (keys.length == 0) {
				throw new JCEHardwareException("Key not found: " + privateKey.getName());
			}
			if (isGost()) {
				// the module takes the digest in its own order and answers little-endian parts
				pkcs11.C_SignInit(session, new CK_MECHANISM(PKCS11Helper.CKM_GOSTR3410), keys[0]);
				return UtilCM.reverseParts(pkcs11.C_Sign(session, UtilCM.inverseByte(toBeSigned)), 0);
			}
			// CKM_RSA_PKCS only applies PKCS#1 v1.5 block padding to toBeSigned as given; it adds
			// no hashing or DigestInfo of its own.
			pkcs11.C_SignInit(session, new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS), keys[0]);
			return pkcs11.C_Sign(session, toBeSigned);
		} catch (PKCS11Exception e) {
			throw new JCEHardwareException(e);
		} finally {
			closeSession(session);
		}
	}

	@Override
	public Enumeration<JCEKeyPair> getKeyList(String pass) {
		System.out.printf("Interface: PKCS#11. Device: %s. Method: getKeyList.\n", getDevName());
		List<JCEKeyPair> ret = new LinkedList<JCEKeyPair>();
		long session = 0;
		try {
			session = openSession(pass);
			long[] privateKeys = findObjects(session, new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY)});
			for (long privateKey : privateKeys) {
				// The name comes from the label but the search below matches it against CKA_ID, so
				// a pair is found only when the two agree, as createKey makes them.
				String name = label(session, privateKey);
				long keyType = attribute(session, privateKey, PKCS11Constants.CKA_KEY_TYPE).getLong();
				long[] publicKeys = findObjects(session, PKCS11Constants.CKO_PUBLIC_KEY, name);
				// The second test is true for an RSA key under "gost", or for a non-RSA key
				// otherwise.
				if (publicKeys.length == 0 || (keyType == PKCS11Constants.CKK_RSA) == isGost()) {
					continue;
				}
				byte algId;
				String algorithm;
				if (isGost()) {
					// CKA_DERIVE is the flag createKey set for the exchange type, so it restores
					// the algType.
					algId = (byte) (attribute(session, privateKey, PKCS11Constants.CKA_DERIVE).getBoolean()
							? CryptoParam.TYPE_GOST_PARAM_A_EX : CryptoParam.TYPE_GOST_PARAM_A);
					algorithm = "ECGOST3410";
				} else {
					BigInteger modulus = attribute(session, privateKey, PKCS11Constants.CKA_MODULUS).getBigInteger();
					boolean exchange = attribute(session, privateKey, PKCS11Constants.CKA_DECRYPT).getBoolean();
					// The algType is rebuilt from the modulus size: a 2048-bit exchange key gives
					// 3 + (2048 - 1024) / 512 + 3 = 8, matching the class's numbering.
					algId = (byte) (CryptoParam.TYPE_RSA_KEY_1024 + (modulus.bitLength() - 1024) / 512 + (exchange ? 3 : 0));
					algorithm = "RSA";
				}
				JCEKeyPair keyPair = new JCEKeyPair(new PKCS11PrivateKey(name, pass, algId, algorithm),
						new PKCS11PublicKey(name, publicKey(session, publicKeys[0])));
				// Only the first certificate found under the id is attached, as DER.
				long[] certificates = findObjects(session, PKCS11Constants.CKO_CERTIFICATE, name);
				if (certificates.length > 0) {
					keyPair.setCertBlob(attribute(session, certificates[0], PKCS11Constants.CKA_VALUE).getByteArray());
				}
				ret.add(keyPair);
			}
		} catch (PKCS11Exception e) {
			throw new JCEHardwareException(e);
		} finally {
			closeSession(session);
		}
		// The list is copied into an array before being enumerated.
		return UtilCM.makeEnumeration(ret.toArray());
	}

	/**
	 * Stores the certificate with the key's label and id; under the empty name, unbound.
	 */
	@Override
	public void setCertificate(byte[] certBlob, JCEPrivateKey privateKey) {
		// The certificate is parsed before the session opens, so a malformed blob fails without
		// logging in; its subject fills CKA_SUBJECT.
		System.out.printf("Interface: PKCS#11. Device: %s. Method: setCertificate.\n", getDevName());
		long session = 0;
		try {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certBlob));
			byte[] name = privateKey.getName().getBytes(StandardCharsets.UTF_8);
			session = openSession(privateKey.getPass());
			// Each call creates a new object. Earlier certificates under the same id stay, and
			// getKeyList uses whichever one the module finds first.
			pkcs11.C_CreateObject(session, new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, name),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, name),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, certificate.getSubjectX500Principal().getEncoded()),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, certBlob)});
		} catch (Exception e) {
			throw new JCEHardwareException(e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Removes the key pair and its certificate.
	 */
	@Override
	public void deleteKey(String name, String pass) {
		// Destroys every private key, public key and certificate whose CKA_ID matches, in that
		// order; a name with no objects does nothing.
		System.out.printf("Interface: PKCS#11. Device: %s. Method: deleteKey.\n", getDevName());
		long session = 0;
		try {
			session = openSession(pass);
			for (long objectClass : new long[] {PKCS11Constants.CKO_PRIVATE_KEY, PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKO_CERTIFICATE}) {
				for (long handle : findObjects(session, objectClass, name)) {
					pkcs11.C_DestroyObject(session, handle);
				}
			}
		} catch (PKCS11Exception e) {
			throw new JCEHardwareException(e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * False for a wrong PIN (CKR_PIN_INCORRECT); other errors throw.
	 */
	@Override
	public boolean checkPassword(String pass) {
		try {
			// Opening and then closing a logged-in session is the whole test.
			closeSession(openSession(pass));
			return true;
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == PKCS11Exception.CKR_PIN_INCORRECT) {
				return false;
			}
			throw new JCEHardwareException(e);
		}
	}

	@Override
	public void changePassword(String oldPass, String newPass) {
		throw new RuntimeException("Change password method not implemented for PKCS#11 tokens: "
				+ "the JDK's PKCS#11 wrapper has no C_SetPIN");
	}

	@Override
	public boolean checkLicense() {
		return true;
	}

	/**
	 * Queried on each call, so the free memory and serial reflect the token at that moment.
	 */
	private CK_TOKEN_INFO tokenInfo() {
		try {
			return pkcs11.C_GetTokenInfo(slot);
		} catch (PKCS11Exception e) {
			throw new JCEHardwareException(e);
		}
	}

	@Override
	public int getFreeMemorySize() {
		// The free public memory count is narrowed from long to int.
		return (int) tokenInfo().ulFreePublicMemory;
	}

	@Override
	public String getSerialNumber() {
		// The serial number field is a fixed-length, blank-padded array, which is why it is
		// trimmed.
		return new String(tokenInfo().serialNumber).trim();
	}

	@Override
	public byte[] makeDH(JCEPrivateKey privateKey, byte[] publicKey, byte[] ukm) {
		// Key agreement is not offered through PKCS#11; the call always throws.
		throw new RuntimeException("Get DH key method not implemented for PKCS#11 tokens");
	}
}
