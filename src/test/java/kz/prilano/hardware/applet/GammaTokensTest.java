/*
 * Exercises the applet's token methods on the Gamma and Aladdin GOST readers, using the applet,
 * PIN, name helper and certificate authority shared through AppletTokens. Most tests create keys
 * under names built by name(...) and then check the result through the getObjects rows that
 * objectRow reads. Failures show up as a null or false result, and the reason is read back from
 * getLastError. Signatures and requests made by the token are checked separately with GOST 34.311
 * digests, the software GOST verifier and Bouncy Castle parsers.
 */
package kz.prilano.hardware.applet;

import static kz.prilano.hardware.applet.AppletTokens.GAMMA;
import static kz.prilano.hardware.applet.AppletTokens.PIN;
import static kz.prilano.hardware.applet.AppletTokens.applet;
import static kz.prilano.hardware.applet.AppletTokens.b64;
import static kz.prilano.hardware.applet.AppletTokens.ca;
import static kz.prilano.hardware.applet.AppletTokens.enroll;
import static kz.prilano.hardware.applet.AppletTokens.name;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.Test;

import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.software.GostSignatureVerifier;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.Pkcs10Parser;
import kz.prilano.hardware.jce.param.PcscParam;
import kz.prilano.hardware.util.UtilCM;

/**
 * The token methods on the Gamma applet tokens, through the applet and the stand-in readers.
 */
public class GammaTokensTest {

    /**
     * Returns the getObjects row for name under gost, whose columns the tests read as name, type,
     * algorithm, certificate and public key; a null return means no such object is listed.
     */
    static String[] objectRow(String reader, String name) {
        return AppletTokens.objectRow(reader, "gost", name);
    }

    @Test
    public void readersAndDevicesPerApplet() {
        // getReaders joins reader names with |col|, and the assertions depend on the order in
        // which they are listed.
        String readers = applet.getReaders();
        assertTrue(readers, readers.startsWith("Gamma JaCarta 0|col|Gamma JavaToken 0|col|Aladdin JaCarta 0"));
        // Empty Reader is left out of the list even though readers listed after it are present.
        assertFalse(readers.contains("Empty Reader"));
        // the busy reader cannot be connected; the readers after it are still scanned
        assertTrue(readers, readers.endsWith("Aladdin JaCarta 0|col|KzToken 0|col|SoftHSM"));
        // Each |row| holds reader, device class, algorithm and a true/false flag; KzTokenTest
        // shows the flag is false for the KzToken device, whose licence check is refused.
        assertTrue(applet.getDevices().startsWith("Gamma JaCarta 0|col|GammaJaCarta|col|gost|col|true|row|"
                + "Gamma JavaToken 0|col|JavaToken|col|gost|col|true|row|"
                + "Aladdin JaCarta 0|col|AladdinJaCarta|col|gost|col|true"));
    }

    @Test
    public void eachAppletAnswersUnderItsAid() {
        // Each of the two readers must create, list and delete a key on its own card; the delete
        // leaves no object behind from the loop.
        for (String reader : new String[] {"Gamma JavaToken 0", "Aladdin JaCarta 0"}) {
            String name = name("aid");
            // Without an algorithm argument the key is created as gost, which the gost objectRow
            // lookup then confirms.
            String publicKey = applet.generateKeyPair(reader, 1, name, PIN);
            assertEquals(publicKey, objectRow(reader, name)[4]);
            assertTrue(applet.deleteKeyPair(reader, name, PIN));
        }
    }

    @Test
    public void generateKeyPairAndListObjects() {
        String name = name("key");
        String publicKey = applet.generateKeyPair(GAMMA, 1, name, PIN);
        // The public key comes back as Base64 of 64 raw bytes, and that same string is the fifth
        // column of the row.
        assertEquals(64, Base64.decode(publicKey).length);
        // A new signing key lists type 1, algorithm ECGOST3410 and an empty certificate column.
        assertArrayEquals(new String[] {name, "1", "ECGOST3410", "", publicKey}, objectRow(GAMMA, name));

        String exchange = name("exch");
        assertEquals(publicKey.length(), applet.generateKeyPair(GAMMA, 2, exchange, PIN, "gost").length());
        // Splitting the listing on the exchange name plus the separator leaves its type as the
        // first character of the next piece, e.g. 'exch…|col|2|col|…' gives "2".
        assertEquals("2", applet.getObjects(GAMMA, PIN, "gost").split(exchange + "\\|col\\|")[1].substring(0, 1));

        // Reusing an existing name returns null instead of replacing the key.
        assertNull(applet.generateKeyPair(GAMMA, 1, name, PIN));
        assertTrue(applet.getLastError().contains("Object with name '" + name + "' already exists"));
        // Type 3 is refused for gost, and the full error text is checked.
        assertNull(applet.generateKeyPair(GAMMA, 3, name("rsa"), PIN, "gost"));
        assertEquals("Cannot generate key pair. Exception message: Unknown algorithm type '3' for algorithm: gost.", applet.getLastError());
    }

    @Test
    public void wrongPinFailsAfterOneRetry() {
        // A wrong PIN is refused, and the error text contains the value 0x6414 written in decimal.
        assertNull(applet.generateKeyPair(GAMMA, 1, name("pin"), "00000000"));
        assertTrue(applet.getLastError(), applet.getLastError().contains(String.valueOf(0x6414)));
    }

    @Test
    public void readerlessCallUsesFirstGostDevice() {
        String name = name("first");
        // The reader string "null" names no reader, so the first gost device takes the key, and
        // the lookup on GAMMA shows that device is the Gamma reader.
        assertTrue(applet.generateKeyPair("null", 1, name, PIN) != null);
        assertTrue(objectRow(GAMMA, name) != null);
    }

    @Test
    public void deleteKeyPair() {
        String name = name("del");
        applet.generateKeyPair(GAMMA, 1, name, PIN);
        assertTrue(applet.deleteKeyPair(GAMMA, name, PIN));
        assertNull(objectRow(GAMMA, name));
        // A second delete of the same name returns false, and the form with an explicit gost
        // argument behaves like the shorter one.
        assertFalse(applet.deleteKeyPair(GAMMA, name, PIN, "gost"));
    }

    @Test
    public void createPkcs10SignedByTheToken() throws Exception {
        String name = name("req");
        // reverseParts(…, 0) is applied to the public key before it goes to GostSignatureVerifier,
        // the same transform later applied to the signature.
        byte[] publicKey = UtilCM.reverseParts(Base64.decode(applet.generateKeyPair(GAMMA, 1, name, PIN)), 0);
        // The arguments are reader, subject, template name, key name, PIN, algorithm, two
        // arguments given as the string "null", and subject alternative names written as
        // OID|col|value pairs joined by |row|.
        String pkcs10 = applet.createPkcs10(GAMMA, "CN=Иванов,O=Test,C=KZ", "Шаблон", name, PIN, "gost", "null", "null",
                "1.2.398.3.3.8.1.2|col|N8|row|1.2.398.3.3.8.1.5|col|C");
        // getPkcs10Info gives the subject in reversed RDN order, C first, then |col| and the
        // algorithm.
        assertEquals("C=KZ,O=Test,CN=Иванов|col|gost", applet.getPkcs10Info(pkcs10));
        Pkcs10Parser parser = new Pkcs10Parser(Base64.decode(pkcs10));
        // The template name is stored as the CN of a fixed O=Template,C=KZ name.
        assertEquals("CN=Шаблон,O=Template,C=KZ", parser.getTemplate());
        assertEquals("1.2.398.3.3.8.1.2|col|N8|row|1.2.398.3.3.8.1.5|col|C", parser.getSubjectAltName());

        // The signed bytes are rebuilt as the DER CertificationRequestInfo and hashed with GOST
        // 34.311. The token's signature is then checked over the reversed digest, with its parts
        // reordered by reverseParts.
        CertificationRequest request = CertificationRequest.getInstance(ASN1Object.fromByteArray(Base64.decode(pkcs10)));
        byte[] tbs = request.getCertificationRequestInfo().getDEREncoded();
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(tbs, 0, tbs.length);
        digest.doFinal(hash, 0);
        byte[] signature = UtilCM.reverseParts(request.getSignature().getBytes(), 0);
        GostSignatureVerifier verifier = new GostSignatureVerifier();
        assertTrue(verifier.verify(publicKey, UtilCM.inverseByte(hash), signature));
        // Flipping one bit of the digest must make the same signature fail, which shows the check
        // above is not vacuous.
        hash[0] ^= 1;
        assertFalse(verifier.verify(publicKey, UtilCM.inverseByte(hash), signature));

        // With template "null" and the default algorithm, the info is only the reordered subject
        // and gost.
        assertEquals("C=KZ,CN=" + name + "|col|gost", applet.getPkcs10Info(applet.createPkcs10(GAMMA, "CN=" + name + ",C=KZ", "null", name, PIN)));

        // an exchange key made by the library call signs its own PKCS#10 as a GOST key
        CryptoObject token = CryptoObject.getInstance("GammaJaCarta", "gost");
        // init binds the token object to the Gamma reader and has to run before createKey.
        token.init(new PcscParam(GAMMA));
        JCEKeyPair exchange = token.createKey(2, name("lib"), PIN);
        assertTrue(applet.getPkcs10Info(b64(token.generatePKCS10(new X509Name("CN=Exchange"), exchange.getPrivateKey(),
                exchange.getPublicKey(), null))).endsWith("|col|gost"));
        // A key name that does not exist returns null, and the error wraps the
        // RuntimeCryptoException message.
        assertNull(applet.createPkcs10(GAMMA, "CN=x", "null", "missing", PIN, "gost"));
        assertEquals("Cannot create PKCS#10. Exception message: kz.prilano.hardware.crypto.RuntimeCryptoException: Object 'missing' was not found.",
                applet.getLastError());
    }

    @Test
    public void setCertificate() throws Exception {
        String name = name("cert");
        // enroll returns a Base64 certificate that the row's fourth column already shows, so it
        // has been written to the token.
        String cert = enroll(GAMMA, 1, name, "gost");
        assertEquals(cert, objectRow(GAMMA, name)[3]);
        assertTrue(applet.getCertificateInfo(cert).startsWith("C=KZ,CN=" + name));

        String other = name("other");
        applet.generateKeyPair(GAMMA, 1, other, PIN);
        // A certificate whose public key belongs to a different key is refused with "Public keys
        // don't match."
        assertFalse(applet.setCertificate(GAMMA, cert, other, PIN));
        assertEquals("Cannot install certificate. Exception message: kz.prilano.hardware.crypto.RuntimeCryptoException: Public keys don't match.",
                applet.getLastError());

        // setCertificate returns true for the CA's own certificate, while the key's certificate
        // column stays empty.
        assertTrue(applet.setCertificate(GAMMA, b64(ca.certificate), other, PIN));
        assertEquals("", objectRow(GAMMA, other)[3]);
    }

    @Test
    public void checkAndChangePassword() {
        // The PIN is changed and then restored to PIN, so the other tests on this reader can still
        // log in.
        String reader = "Aladdin JaCarta 0";
        assertTrue(applet.checkPassword(reader, PIN, "gost"));
        // A wrong PIN returns false without leaving an error message.
        assertFalse(applet.checkPassword(reader, "87654321", "gost"));
        assertEquals("", applet.getLastError());
        assertTrue(applet.changePassword(reader, PIN, "87654321", "gost"));
        assertTrue(applet.checkPassword(reader, "87654321", "gost"));
        // Once the PIN has changed, the old PIN can no longer authorise a change.
        assertFalse(applet.changePassword(reader, PIN, "11111111", "gost"));
        assertTrue(applet.changePassword(reader, "87654321", PIN, "gost"));
        assertTrue(applet.checkPassword(reader, PIN, "gost"));
    }

    @Test
    public void licenceMemoryAndSerial() {
        assertTrue(applet.checkLicense(GAMMA, "gost"));
        int free = applet.getFreeMemorySize(GAMMA, "gost");
        applet.generateKeyPair(GAMMA, 1, name("mem"), PIN);
        // Free memory has to be positive before the key is stored and must not grow afterwards.
        assertTrue(free > 0 && applet.getFreeMemorySize(GAMMA, "gost") <= free);
        // The serial is 16 uppercase hex digits and is the same on repeated calls.
        assertTrue(applet.getSerialNumber(GAMMA, "gost").matches("[0-9A-F]{16}"));
        assertEquals(applet.getSerialNumber(GAMMA, "gost"), applet.getSerialNumber(GAMMA, "gost"));
        // A reader without a gost device returns null, and the error names the missing algorithm.
        assertNull(applet.getSerialNumber("Empty Reader 0", "gost"));
        assertTrue(applet.getLastError().endsWith("Device with algorithm 'gost' was not found."));
    }

    @Test
    public void createOcspRequest() throws Exception {
        String name = name("ocsp");
        byte[] certBytes = Base64.decode(enroll(GAMMA, 1, name, "gost"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));

        // Only the first request entry is checked. Its serial must match the certificate, and its
        // issuer key hash must equal the key identifier in the certificate's authority key
        // identifier extension, 2.5.29.35.
        OCSPRequest request = OCSPRequest.getInstance(ASN1Object.fromByteArray(Base64.decode(applet.createOcspRequest(GAMMA, name, PIN, "gost"))));
        Request single = Request.getInstance(request.getTbsRequest().getRequestList().getObjectAt(0));
        assertEquals(cert.getSerialNumber(), single.getReqCert().getSerialNumber().getValue());
        assertArrayEquals(new AuthorityKeyIdentifierStructure(cert.getExtensionValue("2.5.29.35")).getKeyIdentifier(),
                single.getReqCert().getIssuerKeyHash().getOctets());
        // Bouncy Castle's GeneralName prints its tag number before the value, so the requestor
        // shows as tag 6 followed by the key name.
        assertEquals("6: " + name, request.getTbsRequest().getRequestorName().toString());

        String bare = name("bare");
        applet.generateKeyPair(GAMMA, 1, bare, PIN);
        // A key that has no certificate cannot produce an OCSP request, and the error says the
        // object was not found.
        assertNull(applet.createOcspRequest(GAMMA, bare, PIN, "gost"));
        assertTrue(applet.getLastError().endsWith("Object '" + bare + "' was not found."));
    }

    @Test
    public void createTimestampRequest() throws Exception {
        // The expected imprint is the plain GOST 34.311 digest of the UTF-8 bytes, without the
        // reversal used for signing.
        byte[] data = "данные для метки времени".getBytes("UTF-8");
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);

        // STRING mode hashes the text itself, and the policy OID passed in comes back as the
        // request policy. The argument that Pkcs11TokenTest fills with a key name is "null" here.
        TimeStampRequest request = new TimeStampRequest(Base64.decode(applet.createTimestampRequest(GAMMA,
                new String(data, "UTF-8"), CryptoApplet.STRING, "1.2.398.3.3.2.6.1", "null", PIN, "gost")));
        assertArrayEquals(hash, request.getMessageImprintDigest());
        assertEquals("1.2.398.3.3.2.6.1", request.getReqPolicy());
        // The request asks for the signer's certificate.
        assertTrue(request.getCertReq());

        // FILE_PATH mode hashes the file's bytes, which gives the same digest as the STRING call
        // on the same text.
        File file = File.createTempFile("tsp", ".txt");
        Files.write(file.toPath(), data);
        request = new TimeStampRequest(Base64.decode(applet.createTimestampRequest(GAMMA, file.getPath(),
                CryptoApplet.FILE_PATH, "null", "null", PIN, "gost")));
        assertArrayEquals(hash, request.getMessageImprintDigest());
        file.delete();
        // Once the file is deleted, the same call returns null with a "does not exists" error.
        assertNull(applet.createTimestampRequest(GAMMA, file.getPath(), CryptoApplet.FILE_PATH, "null", "null", PIN, "gost"));
        assertTrue(applet.getLastError().contains("does not exists"));
    }
}
