/*
 * Builds a DER-encoded PKCS#10 certification request for a key pair held through CryptoObject.
 * createPkcs10 first builds the SubjectPublicKeyInfo and wraps it with the subject and attributes
 * in a CertificationRequestInfo. Its DER bytes are then hashed and signed by generateSignature,
 * and the parts are assembled into a CertificationRequest. Both helpers branch on
 * privateKey.getAlgId(): the GOST variants and the RSA sizes each get their own key encoding, hash
 * and signature handling, and any other id throws JCEHardwareException.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.util.UtilCM;

/**
 * The Pkcs10RequestCreator class for computing PKCS#10 request.
 */
public class Pkcs10RequestCreator {

	private X509Name subject;
	private JCEPrivateKey privateKey;
	private JCEPublicKey publicKey;
	/**
	 * Placed unchanged into the CertificationRequestInfo, so it is covered by the signature.
	 */
	private ASN1Set attributes;
	private CryptoObject cryptoObject;
	/**
	 * Compared with the GOST 34.310 key OID to choose the key parameters and the octet-string
	 * wrapping of the key.
	 */
	private String publicKeyOid;
	/**
	 * Used for the request's signature AlgorithmIdentifier, always with NULL parameters, whatever
	 * the key algorithm.
	 */
	private String signatureOid;

	/**
	 * Creates a Pkcs10RequestCreator instance.
	 * 
	 * @param subject
	 *            the subject of PKCS#10 request
	 * @param privateKey
	 *            the private key for sign data
	 * @param publicKey
	 *            the public key, which going to be in request
	 * @param attributes
	 *            the attributes of request
	 * @param cryptoObject
	 *            the instance of cryptoobject
	 * @param publicKeyOid
	 *            the oid value of public key type
	 * @param signatureOid
	 *            the oid value of signature
	 */
	public Pkcs10RequestCreator(X509Name subject, JCEPrivateKey privateKey,
			JCEPublicKey publicKey, ASN1Set attributes,
			CryptoObject cryptoObject, String publicKeyOid, String signatureOid) {
		this.subject = subject;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.attributes = attributes;
		this.cryptoObject = cryptoObject;
		this.publicKeyOid = publicKeyOid;
		this.signatureOid = signatureOid;
	}

	/**
	 * Creates the PKCS#10 request.
	 * 
	 * @return the PKCS#10 request
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] createPkcs10() throws NoSuchAlgorithmException {
		SubjectPublicKeyInfo subjectPublicKeyInfo = generateSubjectPublicKeyInfo();
		CertificationRequestInfo certificationRequestInfo = new CertificationRequestInfo(
				subject, subjectPublicKeyInfo, attributes);
		// The signature covers exactly these bytes. The same CertificationRequestInfo object is
		// embedded in the request, so the signed and the embedded encodings match.
		byte[] tbs = certificationRequestInfo.getDEREncoded();

		// Passing false keeps RSA signature bytes in the order CryptoObject returns them.
		Map map = generateSignature(tbs, false);
		AlgorithmIdentifier algorithmIdentifier = (AlgorithmIdentifier) map
				.get("algorithmIdentifier");
		DERBitString signature = (DERBitString) map.get("signature");
		CertificationRequest certificationRequest = new CertificationRequest(
				certificationRequestInfo, algorithmIdentifier, signature);
		return certificationRequest.getDEREncoded();
	}

	/**
	 * Generates the subject public key info for pkcs#10 request.
	 * 
	 * @return the subject public key info instance
	 */
	private SubjectPublicKeyInfo generateSubjectPublicKeyInfo() {
		// Two fixed 16-byte prefixes, differing in two bytes. The signature variant of the GOST
		// key gets the first, and the key-exchange variant gets the second.
		byte[] publicKeyPrefixSignature = new byte[] { 6, 2, 0, 0, 58, -86, 0,
				0, 0, 69, 67, 49, 0, 2, 0, 0 };
		byte[] publicKeyPrefixKeyExchange = new byte[] { 6, 2, 0, 0, 69, -96,
				0, 0, 0, 69, 67, 49, 0, 2, 0, 0 };

		DEREncodable parameters = null;
		byte[] pKey = publicKey.getpKey();

		// For the GOST 34.310 key OID, both prefixes are set to null and the algorithm parameters
		// become a SEQUENCE of the key-parameter OID and the hash-parameter OID.
		if (publicKeyOid.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {
			publicKeyPrefixSignature = null;
			publicKeyPrefixKeyExchange = null;
			ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
			asn1EncodableVector.add(KZObjectIndentifiers.GOST_34_310_KEY_A);			
			asn1EncodableVector.add(KZObjectIndentifiers.GOST_34_11_95_TEST);
			parameters = new DERSequence(asn1EncodableVector);
		}

		// The same algorithm id later drives generateSignature, so every id accepted here must
		// also be handled there.
		switch (privateKey.getAlgId()) {
		case CryptoParam.TYPE_GOST_PARAM_A:
			pKey = UtilCM.reverseParts(pKey, 0);
			pKey = UtilCM.concat(publicKeyPrefixSignature, pKey);
			break;
		case CryptoParam.TYPE_GOST_PARAM_A_EX:
			pKey = UtilCM.reverseParts(pKey, 0);
			pKey = UtilCM.concat(publicKeyPrefixKeyExchange, pKey);
			break;
		case CryptoParam.TYPE_RSA_KEY_1024:
		case CryptoParam.TYPE_RSA_KEY_1536:
		case CryptoParam.TYPE_RSA_KEY_2048:
		case CryptoParam.TYPE_RSA_KEY_EX_1024:
		case CryptoParam.TYPE_RSA_KEY_EX_1536:
		case CryptoParam.TYPE_RSA_KEY_EX_2048:
			// Bytes 01 00 01 form the exponent 0x010001 = 65537; pKey is encoded as the first
			// INTEGER, giving SEQUENCE{pKey, 65537}.
			byte[] publicExp = new byte[] { 1, 0, 1 };
			ASN1EncodableVector seq1 = new ASN1EncodableVector();
			seq1.add(new DERInteger(pKey));
			seq1.add(new DERInteger(publicExp));
			pKey = new DERSequence(seq1).getDEREncoded();
			break;
		default:
			String message = String.format("Unknown algorithm: %d",
					privateKey.getAlgId());
			throw new JCEHardwareException(message);
		}
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
				new DERObjectIdentifier(publicKeyOid), parameters);
		// For GOST 34.310 the key bytes are wrapped in a DER OCTET STRING, whose encoding becomes
		// the bit-string content. Other keys go into the bit string as raw bytes.
		if (publicKeyOid.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {
			ASN1OctetString subjectPublicKeyOctetString = new DEROctetString(
					pKey);
			return new SubjectPublicKeyInfo(algorithmIdentifier,
					subjectPublicKeyOctetString);
		}
		return new SubjectPublicKeyInfo(algorithmIdentifier, pKey);
	}

	/**
	 * Generates asymmetric signature value for data with specified private key
	 * 
	 * @param tbs
	 *            the data to be signed
	 * @param invertRsaSignature
	 *            the need for inverting rsa signature
	 * @return a Map contains AlgorithmIdentifier and DERBitString object which
	 *         represents ASN.1 presentation of asymmetric signature
	 * @throws NoSuchAlgorithmException
	 */
	private Map generateSignature(byte[] tbs, boolean invertRsaSignature)
			throws NoSuchAlgorithmException {
		byte[] hash = null;
		switch (privateKey.getAlgId()) {
		case CryptoParam.TYPE_GOST_PARAM_A:
		case CryptoParam.TYPE_GOST_PARAM_A_EX:
			// GOST 34.11 yields a 32-byte hash, which is then reversed in byte order before
			// signing, as in JCESignature.
			hash = new byte[32];
			GOST3411Digest gost3411Digest = new GOST3411Digest();
			gost3411Digest.update(tbs, 0, tbs.length);
			gost3411Digest.doFinal(hash, 0);

			hash = UtilCM.inverseCopyByte(hash, 0, hash.length);
			break;
		case CryptoParam.TYPE_RSA_KEY_1024:
		case CryptoParam.TYPE_RSA_KEY_1536:
		case CryptoParam.TYPE_RSA_KEY_2048:
		case CryptoParam.TYPE_RSA_KEY_EX_1024:
		case CryptoParam.TYPE_RSA_KEY_EX_1536:
		case CryptoParam.TYPE_RSA_KEY_EX_2048:
			// A new SHA-1 instance is made on each call. Its 20-byte hash is wrapped in a SEQUENCE
			// of AlgorithmIdentifier and OCTET STRING, and that DER encoding is what gets signed.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			messageDigest.reset();
			hash = messageDigest.digest(tbs);
			ASN1EncodableVector seq2 = new ASN1EncodableVector();
			seq2.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1,new DERNull()));
			seq2.add(new DEROctetString(hash));
			hash = new DERSequence(seq2).getDEREncoded();
			break;
		default:
			String message = String.format("Unknown algorithm: %d",
					privateKey.getAlgId());
			throw new JCEHardwareException(message);
		}
		// The private key is used only through CryptoObject; here the prepared hash, not tbs, is
		// signed.
		byte[] sign = cryptoObject.signature(privateKey, hash);
		// The same id is used to post-process the signature: GOST results go through reverseParts,
		// and RSA results are byte-inverted only when invertRsaSignature is true.
		switch (privateKey.getAlgId()) {
		case CryptoParam.TYPE_GOST_PARAM_A:
		case CryptoParam.TYPE_GOST_PARAM_A_EX:
			sign = UtilCM.reverseParts(sign, 0);
			break;
		case CryptoParam.TYPE_RSA_KEY_1024:
		case CryptoParam.TYPE_RSA_KEY_1536:
		case CryptoParam.TYPE_RSA_KEY_2048:
		case CryptoParam.TYPE_RSA_KEY_EX_1024:
		case CryptoParam.TYPE_RSA_KEY_EX_1536:
		case CryptoParam.TYPE_RSA_KEY_EX_2048:
			if (invertRsaSignature) {
				sign = UtilCM.inverseByte(sign);
			}
			break;
		default:
			String message = String.format("Unknown algorithm: %d",
					privateKey.getAlgId());
			throw new JCEHardwareException(message);
		}

		// These key strings must match the ones createPkcs10 reads, or it gets null for that
		// entry.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("algorithmIdentifier", new AlgorithmIdentifier(
				new DERObjectIdentifier(signatureOid), new DERNull()));
		// The signature bytes become a BIT STRING with no unused bits.
		map.put("signature", new DERBitString(sign));
		return map;
	}
}
