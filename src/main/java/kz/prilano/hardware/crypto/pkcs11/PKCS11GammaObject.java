package kz.prilano.hardware.crypto.pkcs11;

import java.util.Enumeration;
import java.util.Map;

import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.param.CryptoParam;

/**
 * Placeholder until issue 5 (PKCS#11 tokens) lands.
 */
public class PKCS11GammaObject extends CryptoObject {
	public PKCS11GammaObject() { throw new UnsupportedOperationException("PKCS11GammaObject: issue 5"); }
	public static Map<String, String> devices() { throw new UnsupportedOperationException("PKCS11GammaObject: issue 5"); }
	public void init(CryptoParam engineParam) {}
	public JCEKeyPair createKey(int alg, String label, String password) { return null; }
	public byte[] signature(JCEPrivateKey privateKey, byte[] toBeSigned) { return null; }
	public Enumeration<JCEKeyPair> getKeyList(String s) { return null; }
	public void setCertificate(byte[] certBlob, JCEPrivateKey jcePrivateKey) {}
	public void deleteKey(String keyId, String password) {}
	public boolean checkPassword(String password) { return false; }
	public void changePassword(String oldPass, String newPassword) {}
	public boolean checkLicense() { return false; }
	public int getFreeMemorySize() { return 0; }
	public String getSerialNumber() { return null; }
	public byte[] makeDH(JCEPrivateKey privateKey, byte[] randomBytes, byte[] iv) { return null; }
}
