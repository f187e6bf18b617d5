/*
 * Builds and holds the DER-encoded to-be-signed bytes of a certificate revocation request. The
 * public constructor takes a certificate and a reason and stamps the current time. The chained
 * constructors then pull the issuer DN, the serial bytes and the subject DN from the certificate.
 * The innermost constructor stores these values and encodes them once into tbs. getTbs returns
 * that cached encoding, or rebuilds it while tbs is still null, and the other getters expose the
 * stored fields.
 */
package kz.prilano.hardware.asn1;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.hardware.util.CertificateFieldsResolver;
import kz.prilano.hardware.util.CharacterEncodingConvertor;

public class RevocationRequest {
	
	private String issuerCertificateDN = null;
	private byte[] certificateSerialNumber = null;
	private String certificateDN = null;	
	private DERGeneralizedTime time = null;
	private int revocationReason = 0;
	private byte[] tbs = null;
	private CharacterEncodingConvertor characterEncodingConvertor = new CharacterEncodingConvertor();
	/**
	 * Shared by every instance; only the certificate constructor uses it, to pull the serial
	 * number bytes.
	 */
	private static CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
	
	private RevocationRequest(String issuerCertificateDN, byte[] certificateSerialNumber, String certificateDN, int revocationReason, DERGeneralizedTime time) {
		this.issuerCertificateDN = issuerCertificateDN;
		this.certificateSerialNumber = certificateSerialNumber;
		this.certificateDN = certificateDN;
		this.revocationReason = revocationReason;
		this.time = time;
		// This runs after every field is assigned because getTbs reads them all; if the encoding
		// fails, tbs stays null, so each later getTbs call builds the bytes again.
		try {
			tbs = getTbs();
		} catch (UnsupportedEncodingException e) {
			tbs = null;
		}
	}
	
	private RevocationRequest(X509Certificate certificate, int revocationReason, DERGeneralizedTime time) throws UnsupportedEncodingException {
		this(certificate.getIssuerDN().getName(), (byte[]) certificateFieldsResolver.getSerialNumber(certificate, 1), certificate.getSubjectDN().toString(), revocationReason, time);
	}
	
	private RevocationRequest(X509Certificate certificate, int revocationReason, Date time) throws UnsupportedEncodingException {
		this(certificate, revocationReason, new DERGeneralizedTime(time));
	}	
	
	public RevocationRequest(X509Certificate certificate, int revocationReason) throws UnsupportedEncodingException {
		this(certificate, revocationReason, new Date());
	}
	
	
	/**
	 * Layout is SEQUENCE { SEQUENCE { seq3, seq4 }, three empty SEQUENCEs }, where seq4 wraps in a
	 * SET one SEQUENCE of the issuer name, serial, reason, time, subject octets and a one-space
	 * UTF8String.
	 */
	public byte[] getTbs() throws UnsupportedEncodingException {
		if (tbs == null) {
			ASN1EncodableVector seq1 = new ASN1EncodableVector(); 
			ASN1EncodableVector seq2 = new ASN1EncodableVector();
	        ASN1EncodableVector seq5 = new ASN1EncodableVector();
	        seq5.add(new X509Name(issuerCertificateDN));
	        seq5.add(new DERInteger(certificateSerialNumber));
	        seq5.add(new DEREnumerated(revocationReason));
	        seq5.add(time);
	        // Long attribute names in the subject DN are shortened, e.g. GIVENNAME=Ivan becomes
	        // G=Ivan. The convertor then swaps characters between its two tables, and the result
	        // is encoded as windows-1251.
	        String str = certificateDN;
	        str = str.replaceAll("GIVENNAME", "G");
	        str = str.replaceAll("SERIALNUMBER", "SN");
	        str = str.replaceAll("EMAILADDRESS", "E");
	        str = characterEncodingConvertor.convert(str, CharacterEncodingConvertor.kazChars, CharacterEncodingConvertor.rusChars);
	        DEROctetString oct = new BERConstructedOctetString(str.getBytes("windows-1251"));
	        seq5.add(oct);
	        seq5.add(new DERUTF8String(" "));
		    ASN1EncodableVector seq3 = new ASN1EncodableVector();
		    seq3.add(new DERInteger(1));
		    seq3.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.5"));
	        // Unlike the stored time, this is the DER encoding of the moment the bytes are built,
	        // read as a big-endian integer.
	        seq3.add(new DERSet(new DERInteger(new DERGeneralizedTime(new Date()).getDEREncoded())));
	        ASN1EncodableVector seq4 = new ASN1EncodableVector();
	        seq4.add(new DERInteger(2));
	        seq4.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.17"));
	        ASN1EncodableVector seq6 = new ASN1EncodableVector();
	        seq6.add(new DERSequence(seq5));
	        seq4.add(new DERSet(seq6));
	        seq2.add(new DERSequence(seq3));
	        seq2.add(new DERSequence(seq4));
			seq1.add(new DERSequence(seq2));
			seq1.add(new DERSequence()); 
			seq1.add(new DERSequence());
			seq1.add(new DERSequence());
	        return new DERSequence(seq1).getDEREncoded();
		} else {
			return tbs;
		}
	}
	
	public int getRevocationReason() {
		return revocationReason;
	}
	
	/**
	 * Returns the stored array itself.
	 */
	public byte[] getCertificateSerialNumber() {
		return certificateSerialNumber;
	}
	
	public String getCertificateDN() {
		return certificateDN;
	}
	
	public String getTime() {
		// Returns the generalized-time string of the stamped time, not its encoded bytes.
		return time.getTime();
	}
	
	public String getIssuerCertificateDN() {
		return issuerCertificateDN;
	}
}
