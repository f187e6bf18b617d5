/*
 * Checks an RSA signature against a hash by opening the signature with the public key and
 * comparing the digest in the recovered DigestInfo.
 */
package kz.prilano.hardware.crypto.software;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.DigestInfo;

import kz.prilano.hardware.jce.exception.JCEHardwareException;

/**
 * {@code SignatureVerifier} that performs software verification of RSA (PKCS#1 v1.5) signed hash data.
 */
public class RsaSignatureVerifier extends SignatureVerifier {

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The public key is the DER encoded SubjectPublicKeyInfo.
	 */
	@Override
	public boolean verify(byte[] publicKey, byte[] hash, byte[] sign) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] digestInfo;
			try {
				// Decrypting with the public key recovers the signer's padded block, so a wrong
				// key or a forged signature shows up as bad padding and gives false instead of an
				// error.
				digestInfo = cipher.doFinal(sign);
			} catch (BadPaddingException e) {
				return false;
			}
			// Only the digest bytes are compared, so hash must be the raw digest.
			return Arrays.equals(DigestInfo.getInstance(ASN1Object.fromByteArray(digestInfo)).getDigest(), hash);
		} catch (Exception e) {
			// Any other failure, such as a malformed key or DigestInfo, becomes a
			// JCEHardwareException.
			throw new JCEHardwareException("Error on RSA signature verifying: " + e.getMessage());
		}
	}
}
