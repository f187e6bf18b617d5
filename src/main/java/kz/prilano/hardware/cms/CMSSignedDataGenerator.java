/*
 * Produces a CMS SignedData with a single signer whose signature bytes come from a JCESignature
 * the caller supplies. addSigner stores the key, certificate and digest OID, and generate reads
 * all three, so addSigner must be called first. generate hashes the content with the signature's
 * own MessageDigest and builds the contentType, signingTime and messageDigest attributes. It feeds
 * their DER SET to the signature and wraps the result with the certificates gathered in the
 * inherited certificate list. The content is embedded only when encapsulate is true; otherwise the
 * returned CMSSignedData holds the caller's content apart from the encoding.
 */
package kz.prilano.hardware.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;

import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.x509.X509InstanceGetter;

/**
 * Builds CMS SignedData whose one signature the token makes through JCESignature: signed
 * attributes contentType, signingTime and messageDigest, signed with the GOST 34.310 or RSA key.
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator {

    /** GOST 34.311 */
    public static final String DIGEST_GOST3411G = GammaObjectIndentifiers.gost34311.getId();

    /**
     * Set by addSigner; generate dereferences the key and certificate, so both must be non-null by
     * then.
     */
    private JCEPrivateKey key;
    private X509Certificate cert;
    private String digestOid;

    /**
     * Only one signer is kept: a second call replaces the first rather than adding to it.
     */
    public void addSigner(JCEPrivateKey key, X509Certificate cert, String digestOid) {
        this.key = key;
        this.cert = cert;
        this.digestOid = digestOid;
    }

    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, JCESignature signature) throws Exception {
        // the content's digest with the digest JCESignature signs with; the content streams through
        MessageDigest messageDigest = signature.getMessageDigest();
        // Clears anything the digest held before, so the hash covers only this content.
        messageDigest.reset();
        ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
        // The content is written once: the DigestOutputStream hashes every byte and also copies it
        // into contentBytes when it is to be embedded, or into a sink that drops it.
        content.write(new DigestOutputStream(encapsulate ? contentBytes : OutputStream.nullOutputStream(), messageDigest));
        byte[] contentDigest = messageDigest.digest();

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        // contentType is fixed to id-data, whatever the content actually is.
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        // The signing time is the local clock at the moment of the call.
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentDigest))));
        DERSet signedAttributes = new DERSet(attributes);
        // The signature is fed the DER of the attribute SET, the same object the SignerInfo
        // carries below, and not the content itself; the content only reaches it through the
        // messageDigest value.
        signature.update(signedAttributes.getEncoded());

        // Any key algorithm name other than exactly "RSA" is labelled GOST 34.310.
        DERObjectIdentifier encryptionOid = key.getAlgorithm().equals("RSA")
                ? PKCSObjectIdentifiers.rsaEncryption : GammaObjectIndentifiers.gost34310;
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), new DERNull());
        // The signer is identified by issuer and serial number read from the stored certificate;
        // the final null leaves unsigned attributes out.
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(issuerAndSerialNumber()), digestAlgorithm, signedAttributes,
                new AlgorithmIdentifier(encryptionOid, new DERNull()), new DEROctetString(signature.sign()), null);

        ASN1EncodableVector certificates = new ASN1EncodableVector();
        // _certs is the certificate list inherited from CMSSignedGenerator; each entry must
        // already be an ASN.1 structure, as the cast requires.
        for (Object certificate : _certs) {
            certificates.add((DEREncodable) certificate);
        }
        // With encapsulate false the eContent is null, which makes the signature detached.
        ContentInfo encapsulated = new ContentInfo(CMSObjectIdentifiers.data,
                encapsulate ? new BERConstructedOctetString(contentBytes.toByteArray()) : null);
        // The null argument leaves the CRL set out of the SignedData.
        SignedData signedData = new SignedData(new DERSet(digestAlgorithm), encapsulated, new DERSet(certificates), null,
                new DERSet(signerInfo));
        return new CMSSignedData(encapsulate ? new CMSProcessableByteArray(contentBytes.toByteArray()) : content,
                new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
    }

    /**
     * Reparses the stored certificate's DER so the issuer name keeps its encoded form.
     */
    private IssuerAndSerialNumber issuerAndSerialNumber() throws CertificateEncodingException, IOException {
        X509CertificateStructure structure = new X509InstanceGetter().getX509CertificateStructureInstance(cert.getEncoded());
        return new IssuerAndSerialNumber(structure.getIssuer(), structure.getSerialNumber());
    }
}
