/*
 * An in-memory CA for tests: the constructor makes an RSA key and a self-issued CA certificate,
 * and each later issue call builds a TBS structure, signs its DER bytes with that key and wraps
 * them through signed. The key pair, name and serial counter are shared by all certificates one
 * instance issues, so two instances produce certificates that do not verify against each other's
 * key.
 */
package kz.prilano.hardware;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * Test CA: an RSA CA that issues certificates (sha256WithRSA) for any subject public key, GOST
 * ones included, and signs other structures with its key. main issues a certificate for each
 * PKCS#10 given in base64 and prints them, then its own certificate, in base64.
 */
public class TestCa {
    public final KeyPair keyPair;
    public final X509Name name = new X509Name("CN=Test CA,O=Test,C=KZ");
    public final byte[] certificate;
    /**
     * Low byte of each serial number; it increments once per issued certificate, the CA's own
     * included.
     */
    private long serial = 1;

    public TestCa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The key pair must exist before issue runs, because spki() and sign read it; certificate
        // is assigned last.
        keyPair = generator.generateKeyPair();
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        // Issuer and subject are both name and the key is the CA's own, so the CA certificate is
        // self-signed and marked as a CA by critical basic constraints.
        certificate = issue(name, spki(), extensions);
    }

    public SubjectPublicKeyInfo spki() throws Exception {
        // Re-parses the JCA X.509 encoding of the public key into Bouncy Castle's
        // SubjectPublicKeyInfo.
        return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(keyPair.getPublic().getEncoded()));
    }

    /** An end-entity certificate for the subject and key of a PKCS#10 request. */
    public byte[] issue(byte[] pkcs10) throws Exception {
        CertificationRequest request = CertificationRequest.getInstance(ASN1Object.fromByteArray(pkcs10));
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        // Key usage for the requested key: digital signature, non-repudiation and key agreement,
        // marked critical.
        extensions.addExtension(X509Extensions.KeyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyAgreement));
        return issue(request.getCertificationRequestInfo().getSubject(),
                request.getCertificationRequestInfo().getSubjectPublicKeyInfo(), extensions);
    }

    /** A certificate with the given extensions, plus subject and authority key identifiers. */
    public byte[] issue(X509Name subject, SubjectPublicKeyInfo key, X509ExtensionsGenerator extensions) throws Exception {
        // These two extensions are added to the caller's generator, so each issue call needs a
        // fresh generator.
        extensions.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(key));
        extensions.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(spki()));
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // Milliseconds shifted left 8 bits plus the counter: at 1000 ms with counter 3 the serial
        // is 256000 + 3 = 256003; past 255 the counter spills into the time bits.
        tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(System.currentTimeMillis()).shiftLeft(8).add(BigInteger.valueOf(serial++))));
        tbs.setSignature(signatureAlgorithm());
        tbs.setIssuer(name);
        // Not-before lies a minute in the past so a certificate checked right after issue is
        // already valid.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        // 365L keeps the product in long: 365 * 24 * 3600 * 1000 = 31,536,000,000, beyond int's
        // 2,147,483,647.
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        tbs.setSubject(subject);
        tbs.setSubjectPublicKeyInfo(key);
        tbs.setExtensions(extensions.generate());
        TBSCertificateStructure structure = tbs.generateTBSCertificate();
        // The signature covers the DER bytes of the TBS structure, and the same structure goes
        // first in the outer sequence.
        return signed(structure.getDEREncoded(), structure);
    }

    /** SEQUENCE { tbs, sha256WithRSA, BIT STRING signature }, the form certificates and OCSP responses share. */
    public byte[] signed(byte[] tbs, org.bouncycastle.asn1.DEREncodable tbsObject) throws Exception {
        DEREncodableVector vector = new DEREncodableVector();
        vector.add(tbsObject);
        vector.add(signatureAlgorithm());
        vector.add(new DERBitString(sign(tbs)));
        return new DERSequence(vector).getDEREncoded();
    }

    public byte[] sign(byte[] data) throws Exception {
        // A new Signature object per call, so no signing state carries over between calls.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    public AlgorithmIdentifier signatureAlgorithm() {
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, new DERNull());
    }

    /**
     * Prints one certificate per argument, in argument order, then the CA certificate that
     * verifies them.
     */
    public static void main(String[] args) throws Exception {
        TestCa ca = new TestCa();
        for (String pkcs10 : args) {
            System.out.println(new String(Base64.encode(ca.issue(Base64.decode(pkcs10)))));
        }
        System.out.println(new String(Base64.encode(ca.certificate)));
    }
}
