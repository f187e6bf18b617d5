/*
 * Builds DER encoded OCSP requests for one client certificate and checks DER encoded OCSP
 * responses, reporting the outcome in a map. generateOcspRequest gets the issuer name and key
 * values in the way the ca argument selects, then wraps a single CertID in an unsigned request
 * that carries a random nonce. verifyOcspResponse unwraps the basic response, reads the first
 * single response and its extensions, and checks the signature with the GOST or RSA
 * SignatureVerifier that the signature OID selects. The class has no fields, so the two methods
 * share no state.
 */
package kz.prilano.hardware.crypto.software.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.CertStatus;
import kz.prilano.hardware.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

public class OCSPUtilities {

	/**
	 * Constructs OCSP request and returns it in a binary DER encoded form.
	 *
	 * @param certificate binary DER encoded certificate of client
	 * @param requestorName OCSP request requestor name
	 * @param hashAlgorithmOid OID of the hash algorithm
	 * @param caCertificate binary DER encoded certificate of the issuing CA,
	 * 		used for nca to compute the issuer name and key hashes
	 * @param ca nca or gammaca
	 */
	public byte[] generateOcspRequest(byte[] certificate, String requestorName, String hashAlgorithmOid,
			byte[] caCertificate, String ca) throws CertificateException, IOException {
		GeneralName requestorNameLocal = null;
		ASN1OctetString issuerKeyHashOctetString = null;
		byte[] issuerKeyData;
		ASN1OctetString issuerNameHashOctetString = null;
		byte[] issuerNameBytes;

		// A null or empty requestorName leaves the requestor out of the TBSRequest; otherwise it
		// is sent as a URI general name built from the string's default-charset bytes.
		if (requestorName != null && requestorName.length() > 0) {
			requestorNameLocal = new GeneralName(GeneralName.uniformResourceIdentifier,
					new DERIA5String(requestorName.getBytes()));
		}
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		X509Certificate x509Certificate = 
				(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));
		
		AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgorithmOid), DERNull.INSTANCE);

		// This check runs only after the client certificate has been parsed, so a malformed
		// certificate fails first with CertificateException.
		if (ca == null) {
			throw new RuntimeException("ca cannot be null");
		}

		// For nca both values come from the CA certificate passed in: the hash of its subject name
		// and the hash of its public key.
		if (ca.equals("nca")) {
            X509Certificate rootX509Certificate =
                    (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCertificate));
			X509Principal issuerName = PrincipalUtil.getSubjectX509Principal(rootX509Certificate);
			
			issuerNameBytes = issuerName.getEncoded();
			byte[] issuerNameDigest = new byte[32];
			
			GOST3411Digest gost3411Digest = new GOST3411Digest();
			gost3411Digest.update(issuerNameBytes, 0, issuerNameBytes.length);
			gost3411Digest.doFinal(issuerNameDigest, 0);
			
			issuerNameHashOctetString = new DEROctetString(issuerNameDigest);

			SubjectPublicKeyInfo publicKeyInfo =
					new SubjectPublicKeyInfo(
							(ASN1Sequence) new ASN1InputStream(
									rootX509Certificate.getPublicKey().getEncoded()).readObject());

			// Only the contents of the subjectPublicKey BIT STRING are hashed, not the whole
			// SubjectPublicKeyInfo, which is the key-hash form that OCSP defines.
			issuerKeyData = publicKeyInfo.getPublicKeyData().getBytes();
			byte[] issuerKeyDigest = new byte[32];
			// The digest is reset so the key hash does not also absorb the name bytes already fed
			// to it.
			gost3411Digest.reset();
			gost3411Digest.update(issuerKeyData, 0, issuerKeyData.length);
			gost3411Digest.doFinal(issuerKeyDigest, 0);

			issuerKeyHashOctetString = new DEROctetString(issuerKeyDigest);
		} else if (ca.equals("gammaca")) {
			//For gamma certificate only
            issuerNameBytes = x509Certificate.getIssuerX500Principal().getEncoded();
            // For gammaca the issuer name comes from the client certificate itself, and
            // caCertificate is never read.
            byte[] issuerNameDigest = new byte[32];

            GOST3411Digest gost3411Digest = new GOST3411Digest();
            gost3411Digest.update(issuerNameBytes, 0, issuerNameBytes.length);
            gost3411Digest.doFinal(issuerNameDigest, 0);

            issuerNameHashOctetString = new DEROctetString(issuerNameDigest);
            // The raw extension value is passed to AuthorityKeyIdentifierStructure, which unwraps
            // it to reach the key identifier.
            byte[] extValue = x509Certificate.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());

            AuthorityKeyIdentifierStructure keyId = new AuthorityKeyIdentifierStructure(extValue);
            issuerKeyData = keyId.getKeyIdentifier();

            // The key identifier goes in unhashed, so this field holds whatever the issuer put in
            // its authority key identifier rather than a digest computed here.
            issuerKeyHashOctetString = new DEROctetString(issuerKeyData);
        } else {
			throw new RuntimeException("Unknown ca: " + ca);
		}

		DERInteger serialNumber = new DERInteger(x509Certificate.getSerialNumber());

		CertID reqCert = new CertID(algId, issuerNameHashOctetString, issuerKeyHashOctetString, serialNumber);
		
		Request request = new Request(reqCert, null);
		DERSequence requestList = new DERSequence(request);

		// 64 random bits give a non-negative value. toByteArray yields up to 9 bytes: 8 bytes plus
		// a leading 0x00 when the top bit is set, or fewer bytes when the leading bits are zero.
		BigInteger nonce = new BigInteger(64, new SecureRandom());
		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();

		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));
		
		X509Extensions requestExtensions = new X509Extensions(oids, values);

		TBSRequest tbs = new TBSRequest(requestorNameLocal, requestList, requestExtensions);
		// No optional signature is attached, so the request is sent unsigned.
		OCSPRequest ocspRequest = new OCSPRequest(tbs, null);

		return ocspRequest.getEncoded();
	}

	/**
	 * Verifies OCSP response.
	 *
	 * @param ocspResponse binary DER encoded OCSP response
	 */
	public Map verifyOcspResponse(byte[] ocspResponse) throws CertificateException, IOException, ParseException {
		ASN1InputStream responseStream = null;

		try {
			Map<String, Object> resultMap = new HashMap<String, Object>();

			responseStream = new ASN1InputStream(ocspResponse);
			DERObject responseObject = responseStream.readObject();
			// The outer stream is closed at once because the variable is reassigned below; the
			// finally block then closes the inner stream.
			responseStream.close();

			ASN1Sequence responseSequence = (ASN1Sequence) responseObject;
			OCSPResponse response = new OCSPResponse(responseSequence);
			// Response bytes are absent when the responder did not succeed, and the numeric
			// response status goes into the exception message.
			if (response.getResponseBytes() == null) {
				throw new JCEHardwareException("OCSP response status: " + response.getResponseStatus().getValue());
			}

			ASN1OctetString octetString = response.getResponseBytes().getResponse();
			responseStream = new ASN1InputStream(octetString.getOctets());

			DERObject derObject = responseStream.readObject();

			BasicOCSPResponse basicOCSPResponse = BasicOCSPResponse.getInstance(derObject);

			ResponseData responseData = basicOCSPResponse.getTbsResponseData();
			ASN1Sequence responses = responseData.getResponses();
			X509Extensions responseExtensions = responseData.getResponseExtensions();
			X509Extension x509Extension = responseExtensions == null ? null
					: responseExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_extended_revoke);

			// extendedRevoke is true only when the response extensions include that OID; a
			// response with no extensions counts as false.
			Boolean containsExtendedRevoke = x509Extension == null ? Boolean.FALSE : Boolean.TRUE;
			resultMap.put("extendedRevoke", containsExtendedRevoke);

			// Only the first single response is read, which matches the single request that
			// generateOcspRequest builds.
			SingleResponse singleResponse = SingleResponse.getInstance(responses.getObjectAt(0));
			// A response past its next update is stale
			if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().getDate().before(new Date())) {
				// A response without nextUpdate skips this check, so it is never rejected as stale
				// here.
				throw new JCEHardwareException("OCSP response is out of date: " + singleResponse.getNextUpdate().getTimeString());
			}

			CertStatus certStatus = singleResponse.getCertStatus();
			// status holds the CertStatus tag: 0 for good, 1 for revoked, 2 for unknown.
			resultMap.put("status", certStatus.getTagNo());

			// Revocation details are added only for a revoked status, and revocationReason is
			// added only when the responder supplied one.
			if (certStatus.getTagNo() == 1 && certStatus.getStatus() instanceof RevokedInfo) {
				RevokedInfo revokedInfo = (RevokedInfo) certStatus.getStatus();

				resultMap.put("revocationTime", revokedInfo.getRevocationTime());
				if (revokedInfo.getRevocationReason() != null) {
					resultMap.put("revocationReason", revokedInfo.getRevocationReason().getValue().intValue());
				}
			}

			// CRLExtensionsPresent is true when any one of the four listed extensions appears in
			// the single response. It is false otherwise, and also when the single response has no
			// extensions.
			if (singleResponse.getSingleExtensions() == null) {
				resultMap.put("CRLExtensionsPresent", new Boolean(false));
			} else {
				X509Extensions singleResponseExtensions = singleResponse.getSingleExtensions();

				if (singleResponseExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl) == null
						&& singleResponseExtensions.getExtension(X509ObjectIdentifiers.id_ce_reasonCode) == null
						&& singleResponseExtensions.getExtension(X509ObjectIdentifiers.id_ce_invalidityDate) == null
						&& singleResponseExtensions.getExtension(X509ObjectIdentifiers.id_ce_certificateIssuer) == null) {
					resultMap.put("CRLExtensionsPresent", new Boolean(false));
				} else {
					resultMap.put("CRLExtensionsPresent", new Boolean(true));
				}
			}


            // The signature algorithm OID picks the branch below. Either of two GOST OIDs or
            // sha256WithRSAEncryption is accepted, and any other OID ends in JCEHardwareException.
            String signatureObjectIdentifier = basicOCSPResponse.getSignatureAlgorithm().getObjectId().getId();

            ASN1Sequence certs = basicOCSPResponse.getCerts();
            // The response must carry a certs field, and its first certificate is taken as the
            // signer's.
            byte[] ocspServiceCertificate = certs.getObjectAt(0).getDERObject().getEncoded();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate =
                    (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ocspServiceCertificate));
			SubjectPublicKeyInfo publicKeyInfo =
					new SubjectPublicKeyInfo(
							(ASN1Sequence) new ASN1InputStream(
									certificate.getPublicKey().getEncoded()).readObject());

			byte[] signature = basicOCSPResponse.getSignature().getBytes();
			byte[] responseDataBytes = responseData.getEncoded();

			if (signatureObjectIdentifier.equals(GammaObjectIndentifiers.gost34310.getId()) ||
					signatureObjectIdentifier.equals(KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId())) {
				byte[] publicKeyData = publicKeyInfo.getPublicKeyData().getBytes();
				// The offset passed is where the last 64 bytes of key data begin; with 66 bytes of
				// key data it is 2. The GOST verifier splits the key it receives in half into x
				// and y.
				int publicKeyLength = 64;
				byte[] publicKey = UtilCM.reverseParts(
						publicKeyData, publicKeyData.length - publicKeyLength);
				byte[] dataHash = new byte[32];
				
				GOST3411Digest gost3411Digest = new GOST3411Digest();
				gost3411Digest.update(responseDataBytes, 0, responseDataBytes.length);
				gost3411Digest.doFinal(dataHash, 0);
				
				// The GOST verifier reads the hash as an unsigned big-endian integer, so the byte
				// layout produced here fixes the value it checks.
				dataHash = UtilCM.inverseCopyByte(dataHash, 0, dataHash.length);
				SignatureVerifier signatureVerifier = SignatureVerifier.getInstance("gost");
				// verify also retries the signature in several alternative byte layouts and
				// returns true as soon as one passes; verification errors surface as
				// JCEHardwareException.
				Boolean valid = signatureVerifier.verify(publicKey, dataHash, signature); 
				
	            resultMap.put("valid", valid);
			} else if (signatureObjectIdentifier.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
				// Unlike the GOST branch, the RSA verifier receives the whole DER encoded
				// SubjectPublicKeyInfo and a plain SHA-256 digest of the response data.
				byte[] publicKey = publicKeyInfo.getDEREncoded();
				MessageDigest messageDigest = null;
				
				try {
					messageDigest = MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException e) {
					throw new JCEHardwareException(e);
				}

				messageDigest.reset();
				messageDigest.update(responseDataBytes, 0, responseDataBytes.length);
				byte[] dataHash = messageDigest.digest();
				
				SignatureVerifier signatureVerifier = SignatureVerifier.getInstance("rsa");
				Boolean valid = signatureVerifier.verify(publicKey, dataHash, signature); 
				resultMap.put("valid", valid);
            } else {
                String message = String.format("Unknown signature algorithm: %s", signatureObjectIdentifier);
                throw new JCEHardwareException(message);
            }

			return resultMap;
		} finally {
			// This closes the inner response stream, or the outer one if parsing failed before the
			// variable was reassigned; a failure to close is only printed.
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
