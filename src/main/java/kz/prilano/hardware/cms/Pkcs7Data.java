/*
 * Wraps a parsed CMS SignedData, built either from its DER alone or with detached content taken
 * from a file or a byte array, and checks its signers. The static verify recomputes the content
 * digest with a digest chosen by the signer's OID and compares it with the messageDigest
 * attribute. It then hands the final hash to a SignatureVerifier for RSA or GOST. The instance
 * verify looks up each signer's certificate in the CMS's own certificate store and stops at the
 * first signer that fails.
 */
package kz.prilano.hardware.cms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.jce.JCEMessageDigest;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.x509.X509CertificateDataExtractor;
import kz.prilano.hardware.x509.X509InstanceGetter;

/**
 * A CMS SignedData with its content, inside it or given apart (detached), and the verification of
 * its signers.
 */
public class Pkcs7Data {
    private CMSSignedData signedData;

    public Pkcs7Data(byte[] signedData) throws Exception {
        // Content, if any, is taken from inside the encoding.
        this.signedData = new CMSSignedData(signedData);
    }

    public Pkcs7Data(byte[] signedData, File data) throws Exception {
        // Detached form: the file supplies the content that was signed.
        this.signedData = new CMSSignedData(new CMSProcessableFile(data), signedData);
    }

    public Pkcs7Data(byte[] signedData, byte[] data) throws Exception {
        this.signedData = new CMSSignedData(new CMSProcessableByteArray(data), signedData);
    }

    /**
     * The encapsulated content.
     */
    public byte[] getData() throws Exception {
        // No content is present when the encoding has none embedded and none was passed to the
        // constructor.
        if (signedData.getSignedContent() == null) {
            throw new IllegalStateException("PKCS#7 has no content");
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        signedData.getSignedContent().write(content);
        return content.toByteArray();
    }

    /**
     * True when every signer verifies with its certificate from the CMS.
     */
    public boolean verify() throws Exception {
        // The cast picks the overload taking a provider name; null leaves the provider choice to
        // the library.
        CertStore store = signedData.getCertificatesAndCRLs("Collection", (String) null);
        for (Object each : signedData.getSignerInfos().getSigners()) {
            SignerInformation signer = (SignerInformation) each;
            // Certificates are matched by the signer's identifier, and only the first match is
            // used.
            Iterator certificates = store.getCertificates(signer.getSID()).iterator();
            if (!certificates.hasNext()) {
                // A missing certificate throws instead of returning false.
                throw new IllegalStateException("Certificate of signer not found");
            }
            // A failing signer ends the check at once; a SignedData with no signers yields true.
            if (!verify(signer, (X509Certificate) certificates.next(), signedData.getSignedContent())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both GOST 34.311 identifiers go to JCEMessageDigest with an empty name and SHA-1 goes to the
     * platform's SHA1. Any other OID throws, so signers using SHA-256 and the like cannot be
     * checked here.
     */
    private static MessageDigest digest(String oid) throws Exception {
        if (oid.equals(GammaObjectIndentifiers.gost34311.getId()) || oid.equals(KZObjectIndentifiers.GOST_34_11_95.getId())) {
            return JCEMessageDigest.getInstance("");
        } else if (oid.equals(X509ObjectIdentifiers.id_SHA1.getId())) {
            return MessageDigest.getInstance("SHA1");
        }
        throw new IllegalArgumentException("Unknown digest algorithm: " + oid);
    }

    /**
     * Checks one signer with the certificate given: the content's digest against the messageDigest
     * attribute, and the signature over the signed attributes (or over the content digest without
     * them), "gost" or "rsa" by the certificate's key.
     */
    public static boolean verify(SignerInformation signer, X509Certificate certificate, CMSProcessable content) throws Exception {
        MessageDigest messageDigest = digest(signer.getDigestAlgOID());
        content.write(new DigestOutputStream(OutputStream.nullOutputStream(), messageDigest));
        // digest() also resets the MessageDigest, which lets the same object hash the signed
        // attributes below.
        byte[] hash = messageDigest.digest();
        if (signer.getSignedAttributes() != null) {
            Attribute attribute = signer.getSignedAttributes().get(CMSAttributes.messageDigest);
            // Only the first value of the attribute is compared; a missing attribute or a
            // different digest fails before any signature work.
            if (attribute == null || !Arrays.equals(hash, ((ASN1OctetString) attribute.getAttrValues().getObjectAt(0)).getOctets())) {
                return false;
            }
            // With signed attributes present, the signature covers their DER encoding, so that
            // encoding is what gets hashed and verified.
            hash = messageDigest.digest(signer.getEncodedSignedAttributes());
        }
        X509CertificateStructure structure = new X509InstanceGetter().getX509CertificateStructureInstance(certificate.getEncoded());
        SubjectPublicKeyInfo publicKeyInfo = structure.getSubjectPublicKeyInfo();
        // Any key algorithm other than rsaEncryption is treated as GOST.
        if (publicKeyInfo.getAlgorithmId().getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            // The RSA verifier receives the whole SubjectPublicKeyInfo DER together with the hash.
            return SignatureVerifier.getInstance("rsa").verify(publicKeyInfo.getDEREncoded(), hash, signer.getSignature());
        }
        // The GOST verifier takes the key as the extractor returns it, with the hash passed
        // through UtilCM.inverseByte first.
        return SignatureVerifier.getInstance("gost").verify(new X509CertificateDataExtractor().getPublicKey(structure),
                UtilCM.inverseByte(hash), signer.getSignature());
    }
}
