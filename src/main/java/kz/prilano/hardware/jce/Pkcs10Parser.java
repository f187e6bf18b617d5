package kz.prilano.hardware.jce;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kz.prilano.hardware.applet.CryptoApplet;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.Attribute;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.hardware.util.UtilCM;

/**
 * The Pkcs10Parser class for deserialize PKCS#10 bytes
 */
public class Pkcs10Parser {

	/**
	 * The dn of pkcs#10 request
	 */
	private String dn;

	/**
	 * The version of PKCS#10 request
	 */
	private DERInteger version;

	/**
	 * The SubjectAltName of pkcs#10 request
	 */
	private StringBuilder subjectAltName = new StringBuilder();

	/**
	 * The certificate template of pkcs#10 request
	 */
	private String template;

	/**
	 * The SubjectPublicKeyInfo information of pkcs#10 request
	 */
	private SubjectPublicKeyInfo subjectPublicKeyInfo;

	/**
	 * Creates an Pkcs10Parser instance.
	 * 
	 * @param pkcs10
	 *            the <code>byte[]</code> of PKCS#10 request in DER format
	 * @throws Exception
	 *             if <code>byte[]</code> is not valid in pkcs#10 format
	 */
	public Pkcs10Parser(byte[] pkcs10) throws Exception {
		ASN1InputStream asn1InputStream = new ASN1InputStream(
				new ByteArrayInputStream(pkcs10));
		DERSequence certificationRequestSequence;
		DERSequence certificationRequestInfo;
		try {
			certificationRequestSequence = (DERSequence) asn1InputStream
					.readObject();
			asn1InputStream.close();
			certificationRequestInfo = (DERSequence) certificationRequestSequence
					.getObjectAt(0);
			this.version = (DERInteger) certificationRequestInfo.getObjectAt(0);
			this.dn = X509Name
					.getInstance(certificationRequestInfo.getObjectAt(1))
					.toString(true, X509Name.DefaultSymbols);

			this.subjectPublicKeyInfo = SubjectPublicKeyInfo
					.getInstance(certificationRequestInfo.getObjectAt(2));

			if (certificationRequestInfo.size() > 3) {
				ASN1Set attributes = ASN1Set.getInstance((ASN1TaggedObject)
						certificationRequestInfo.getObjectAt(3), false);
				// The extension request may stand among other attributes, or be absent
				Attribute extensionAttribute = null;
				for (int a = 0; a < attributes.size(); a++) {
					Attribute attribute = Attribute.getInstance(attributes.getObjectAt(a));
					if (attribute.getAttrType().equals(
							PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
						extensionAttribute = attribute;
					}
				}
				if (extensionAttribute != null) {
					ASN1Set extensionsSet = extensionAttribute.getAttrValues();
					ASN1Sequence extensionsSequence = (ASN1Sequence) extensionsSet
							.getObjectAt(0);
					X509Extensions x509Extensions = X509Extensions
							.getInstance(extensionsSequence);

					X509Extension subjectAltNameExtension = x509Extensions
							.getExtension(X509Extensions.SubjectAlternativeName);
					ASN1OctetString templateOctetString = null;
					if (subjectAltNameExtension != null) {
						templateOctetString = subjectAltNameExtension.getValue();
						asn1InputStream = new ASN1InputStream(templateOctetString
								.parser().getOctetStream());
						GeneralNames names = GeneralNames.getInstance(asn1InputStream.readObject());
						asn1InputStream.close();
						GeneralName[] namesArray = names.getNames();
						for (int i = 0; i < namesArray.length; i++) {
							GeneralName name = namesArray[i];
							// Only other names (OID and value) have a place in the result
							if (name.getTagNo() != GeneralName.otherName)
								continue;
							if (subjectAltName.length() != 0)
								subjectAltName.append(CryptoApplet.ROW_SEPARATOR);
							DERSequence nameSequence = (DERSequence) name.getName();
							subjectAltName
									.append(((DERObjectIdentifier) nameSequence.getObjectAt(0)).getId());
							subjectAltName.append(CryptoApplet.COLUMN_SEPARATOR);
							subjectAltName.append(((DERUTF8String) ((DERTaggedObject) nameSequence
									.getObjectAt(1)).getObject()).getString());
						}
					}

					X509Extension templateExtension = x509Extensions
							.getExtension(PKCSObjectIdentifiers.MS_ENROLL_CERTTYPE_EXTENSION);
					if (templateExtension != null) {
						templateOctetString = templateExtension.getValue();
						asn1InputStream = new ASN1InputStream(templateOctetString
								.parser().getOctetStream());
						DERBMPString derbmpString = DERBMPString
								.getInstance(asn1InputStream.readObject());
						asn1InputStream.close();
						this.template = derbmpString.getString();
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof IOException)
				throw new Exception("Error opening InputStream", e);
			throw new Exception("Can't parse pkcs10", e);
		}
	}

	/**
	 * Gets the DN value of pkcs#10 request.
	 * 
	 * @return the DN field of pcks#10 request
	 */
	public String getDN() {
		return dn;
	}

	/**
	 * Gets the version numeric value of pcks#10 request
	 * 
	 * @return the version of pkcs#10 request as numeric value
	 */
	public int getVersion() {
		return this.version.getValue().intValue();
	}

	/**
	 * Gets the subject public key oid value.
	 * 
	 * @return the subject public oid value
	 */
	public String getSubjectPulicKeyOID() {
		return this.subjectPublicKeyInfo.getAlgorithmId().getObjectId().getId();
	}

	/**
	 * Gets the public key value of pcks#10 request.
	 * 
	 * @return the subject public key hexadecimal value
	 */
	public String getSubjectPublicKeyValue() {
		return UtilCM.array2hex(this.subjectPublicKeyInfo.getPublicKeyData()
				.getBytes());
	}

	/**
	 * Gets the template value of request
	 * 
	 * @return the template value
	 */
	public String getTemplate() {
		return this.template;
	}

	/**
	 * Gets the subject alternative name of PKCS#10 value
	 * 
	 * @return the SubjectAltName value
	 */
	public String getSubjectAltName() {
		return this.subjectAltName.toString();
	}
	
}
