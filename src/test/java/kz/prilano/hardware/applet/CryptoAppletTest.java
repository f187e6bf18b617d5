/*
 * Drives the applet's token-free methods the way a web page would: base64 strings in, strings or
 * null out, with getLastError holding the message of the latest failure. One applet instance is
 * shared by all tests, so each failure check reads getLastError straight after the call that set
 * it. Certificates, PKCS#10 requests and OCSP responses are built in memory with Bouncy Castle and
 * TestCa; the dialog tests answer the blocking Swing dialogs from a helper thread.
 */
package kz.prilano.hardware.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import kz.prilano.hardware.TestCa;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.jce.Pkcs10Parser;

/**
 * The applet's methods that need no token, called as the page calls them.
 */
public class CryptoAppletTest {
    static final CryptoApplet applet = new CryptoApplet();
    /**
     * 80 bytes valued 0 to 79 in order, so any slice of the key is easy to predict.
     */
    static final byte[] GOST_KEY = new byte[80];

    static {
        applet.init();
        for (int i = 0; i < GOST_KEY.length; i++) {
            GOST_KEY[i] = (byte) i;
        }
    }

    static String b64(byte[] data) {
        return new String(Base64.encode(data));
    }

    static SubjectPublicKeyInfo gostKey() {
        // A GOST subject key under the GammaTech A OID with NULL parameters, whose bit string is
        // GOST_KEY itself.
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(GammaObjectIndentifiers.gost34310_GammaTech_A, new DERNull()), GOST_KEY);
    }

    static DERSequence seq(DEREncodable... items) {
        DEREncodableVector vector = new DEREncodableVector();
        for (DEREncodable item : items) {
            vector.add(item);
        }
        return new DERSequence(vector);
    }

    @Test
    public void generateObjectName() {
        // Without a format the name is 13 digits; yyyyMMdd gives eight digits starting with 20,
        // and the string "null" as format makes the call fail.
        assertTrue(applet.generateObjectName().matches("\\d{13}"));
        assertTrue(applet.generateObjectName("yyyyMMdd").matches("20\\d{6}"));
        assertNull(applet.generateObjectName("null"));
        assertTrue(applet.getLastError().startsWith("Cannot generate object name"));
    }

    @Test
    public void getCertificateInfo() throws Exception {
        TestCa ca = new TestCa();
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        extensions.addExtension(X509Extensions.CertificatePolicies, false,
                seq(new PolicyInformation(new DERObjectIdentifier("1.2.398.3.3.2.1"))));
        extensions.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(0,
                seq(new DERObjectIdentifier("1.2.398.3.3.8.1.2"), new DERTaggedObject(true, 0, new DERUTF8String("N8"))))));
        byte[] cert = ca.issue(new X509Name("CN=Test User,C=KZ"), gostKey(), extensions);

        // Columns are split on |col|; the -1 limit keeps trailing empty columns so the fixed
        // indexes stay valid.
        String[] info = applet.getCertificateInfo(b64(cert)).split("\\|col\\|", -1);
        assertEquals("", applet.getLastError());
        // Subject attributes come back in reverse order with bare commas, while the issuer in
        // column 10 uses comma and space.
        assertEquals("C=KZ,CN=Test User", info[0]);
        // Key usage as nine 0/1 characters, bit 0 first: digitalSignature (bit 0) and
        // keyEncipherment (bit 2) give 101000000.
        assertEquals("101000000", info[1]);
        // Column 6 is the sha256WithRSA OID that TestCa signs with, although the subject key is
        // GOST.
        assertEquals("1.2.840.113549.1.1.11", info[6]);
        assertEquals("0", info[7]);
        // Column 8 is the last 64 bytes of the 80-byte key, bytes 16 to 79, in base64.
        assertEquals(b64(java.util.Arrays.copyOfRange(GOST_KEY, 16, 80)), info[8]);
        assertEquals("1.2.398.3.3.2.1", info[9]);
        assertEquals("C=KZ, O=Test, CN=Test CA", info[10]);
        // Columns 13 and 14 are each 20 bytes written as 40 uppercase hex digits.
        assertTrue(info[13].matches("[0-9A-F]{40}"));
        assertTrue(info[14].matches("[0-9A-F]{40}"));
        // The other-name alternative name shows as its OID and UTF-8 value separated by a space.
        assertEquals("1.2.398.3.3.8.1.2 N8", info[15]);

        // Three bytes are not a certificate: the result is null and the error carries the parse
        // message.
        assertNull(applet.getCertificateInfo(b64(new byte[] {1, 2, 3})));
        assertTrue(applet.getLastError().startsWith("Cannot obtain certificate information. Exception message: Certificate bad data"));
    }

    static byte[] pkcs10(String subject, SubjectPublicKeyInfo key) {
        return pkcs10(subject, key, null);
    }

    static byte[] pkcs10(String subject, SubjectPublicKeyInfo key, ASN1Set attributes) {
        CertificationRequestInfo info = new CertificationRequestInfo(new X509Name(subject), key, attributes);
        // The request's signature is 64 zero bytes under the gost34310 OID; the expectations below
        // depend only on subject, key and attributes.
        return new CertificationRequest(info, new AlgorithmIdentifier(GammaObjectIndentifiers.gost34310), new org.bouncycastle.asn1.DERBitString(new byte[64])).getDEREncoded();
    }

    @Test
    public void getPkcs10Info() throws Exception {
        // The reply is the subject in reverse order with bare commas, then |col| and the key's
        // algorithm: gost for the GammaTech A key, rsa for TestCa's key.
        assertEquals("C=KZ,O=Test,CN=Gost User|col|gost", applet.getPkcs10Info(b64(pkcs10("CN=Gost User,O=Test,C=KZ", gostKey()))));
        // requests of other makers: an empty attribute set; a challenge password before the extension
        // request, whose subject alternative name holds an e-mail address beside an other name
        assertEquals("CN=Other|col|gost", applet.getPkcs10Info(b64(pkcs10("CN=Other", gostKey(), new DERSet()))));
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(seq(new GeneralName(1, "user@example.kz"),
                new GeneralName(0, seq(new DERObjectIdentifier("1.2.398.3.3.8.1.2"), new DERTaggedObject(true, 0, new DERUTF8String("N8")))))));
        extensions.addExtension(new DERObjectIdentifier("1.3.6.1.4.1.311.20.2"), true, new DERBMPString("CN=Шаблон"));
        byte[] request = pkcs10("CN=Other", gostKey(), new DERSet(new ASN1Encodable[] {
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(new DERPrintableString("secret"))),
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions.generate()))}));
        assertEquals("CN=Other|col|gost", applet.getPkcs10Info(b64(request)));
        Pkcs10Parser parser = new Pkcs10Parser(request);
        // The e-mail name is passed over; only the other name comes out, as OID|col|value.
        assertEquals("1.2.398.3.3.8.1.2|col|N8", parser.getSubjectAltName());
        // getTemplate reads the BMPString under 1.3.6.1.4.1.311.20.2 from the extension request
        // even with the challenge password listed first.
        assertEquals("CN=Шаблон", parser.getTemplate());
        assertEquals("CN=Rsa User|col|rsa", applet.getPkcs10Info(b64(pkcs10("CN=Rsa User", new TestCa().spki()))));
        // 0x30 0x00 is an empty SEQUENCE with no request info in it, so getPkcs10Info returns
        // null.
        assertNull(applet.getPkcs10Info(b64(new byte[] {0x30, 0})));
        assertTrue(applet.getLastError().startsWith("Cannot obtain DN from pkcs10"));
    }

    static String ocspResponse(TestCa ca, CertStatus status) throws Exception {
        return ocspResponse(ca, ca, status, null);
    }

    /** A response signed by signer, carrying the certificate of ca, with the next update given or none. */
    static String ocspResponse(TestCa ca, TestCa signer, CertStatus status, Date nextUpdate) throws Exception {
        // The CertID holds zero-filled hashes and serial 5; the checks below look only at status,
        // signature and next update.
        CertID certId = new CertID(new AlgorithmIdentifier(GammaObjectIndentifiers.gost34311), new DEROctetString(new byte[32]),
                new DEROctetString(new byte[20]), new DERInteger(5));
        DERGeneralizedTime now = new DERGeneralizedTime(new Date());
        ResponseData data = new ResponseData(new ResponderID(ca.name), now, seq(new SingleResponse(certId, status, now,
                nextUpdate == null ? null : new DERGeneralizedTime(nextUpdate), null)), null);
        // data is signed by signer while the carried certificate is ca's, so a different signer
        // yields a signature the carried certificate does not verify.
        BasicOCSPResponse basic = new BasicOCSPResponse(data, ca.signatureAlgorithm(),
                new org.bouncycastle.asn1.DERBitString(signer.sign(data.getDEREncoded())), seq(ASN1Object.fromByteArray(ca.certificate)));
        // Response status 0 with the basic response DER wrapped in an octet string under the basic
        // OCSP type OID.
        return b64(new OCSPResponse(new OCSPResponseStatus(0),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getDEREncoded()))).getDEREncoded());
    }

    @Test
    public void verifyOcspResponse() throws Exception {
        TestCa ca = new TestCa();
        // A good status yields "0" and a revoked one "1".
        assertEquals("0", applet.verifyOcspResponse(ocspResponse(ca, new CertStatus())));
        assertEquals("1", applet.verifyOcspResponse(ocspResponse(ca,
                new CertStatus(new RevokedInfo(new DERGeneralizedTime(new Date()), new CRLReason(CRLReason.keyCompromise))))));
        // A SEQUENCE holding only INTEGER 0 and no response bytes cannot be verified.
        assertNull(applet.verifyOcspResponse(b64(new byte[] {0x30, 3, 2, 1, 0})));
        assertTrue(applet.getLastError().startsWith("Cannot verify OCSP response"));
        // a signature the certificate in the response does not verify
        assertNull(applet.verifyOcspResponse(ocspResponse(ca, new TestCa(), new CertStatus(), null)));
        assertTrue(applet.getLastError(), applet.getLastError().endsWith("OCSP response signature is not valid."));
        // a response past its next update, and one still within it
        long hour = 3600 * 1000;
        // hour is 3600 * 1000 = 3,600,000 ms; a next update one hour in the past is refused as out
        // of date.
        assertNull(applet.verifyOcspResponse(ocspResponse(ca, ca, new CertStatus(), new Date(System.currentTimeMillis() - hour))));
        assertTrue(applet.getLastError(), applet.getLastError().contains("OCSP response is out of date"));
        assertEquals("0", applet.verifyOcspResponse(ocspResponse(ca, ca, new CertStatus(), new Date(System.currentTimeMillis() + hour))));
    }

    @Test
    public void parseResponses() throws Exception {
        DEROctetString text = new DEROctetString("Сертификат действителен".getBytes("UTF-8"));
        // Verifier response: SEQUENCE of INTEGER 0 and [1] OCTET STRING, whose octets come back
        // decoded as UTF-8 text.
        assertEquals("Сертификат действителен", applet.parseVerifierResponse(b64(
                seq(new DERInteger(0), new DERTaggedObject(true, 1, text)).getDEREncoded())));
        // The revoke response nests the same [1] text deeper: [0] holding a sequence whose third
        // element is {INTEGER, [1] text}.
        assertEquals("Сертификат действителен", applet.parseRevokeResponse(b64(seq(new DERInteger(0), new DERTaggedObject(true, 0,
                seq(new DERInteger(1), new DERInteger(2), seq(new DERInteger(3), new DERTaggedObject(true, 1, text)))))
                .getDEREncoded())));
        // Time-stamp response: the integer inside the first inner sequence comes back as its
        // decimal string.
        assertEquals("2", applet.parseTimeStampResponse(b64(seq(seq(new DERInteger(2))).getDEREncoded())));
        // Without the [1] element no status is found, giving null and the fixed message checked
        // next.
        assertNull(applet.parseVerifierResponse(b64(seq(new DERInteger(0)).getDEREncoded())));
        assertEquals("Cannot parse Verifier response. Exception message: Status was not found.", applet.getLastError());
    }

    @Test
    public void binToHexAndInvertParts() {
        // Hex is uppercase, two digits per byte.
        assertEquals("0102FF", applet.binToHex(b64(new byte[] {1, 2, (byte) 0xFF})));
        // Each half is reversed on its own: 1 2 | 3 4 becomes 2 1 | 4 3; an odd length has no
        // halves and is refused.
        assertEquals(b64(new byte[] {2, 1, 4, 3}), applet.invertParts(b64(new byte[] {1, 2, 3, 4})));
        assertNull(applet.invertParts(b64(new byte[] {1, 2, 3})));
        assertEquals("Cannot invert parts. Exception message: Bad binInBase64 length.", applet.getLastError());
    }

    @Test
    public void saveLoadAndSize() throws Exception {
        File file = File.createTempFile("data", ".bin");
        assertTrue(applet.saveData(b64(new byte[] {5, 6, 7}), file.getPath()));
        assertEquals(b64(new byte[] {5, 6, 7}), applet.loadData(file.getPath()));
        assertEquals(Integer.valueOf(3), applet.getFileSize(file.getPath()));
        file.delete();
        // After delete both calls fail; the error check follows getFileSize, the latest call to
        // set it.
        assertNull(applet.loadData(file.getPath()));
        assertNull(applet.getFileSize(file.getPath()));
        assertTrue(applet.getLastError().startsWith("Cannot get size of"));
    }

    /** Answers the first dialog that shows, on the event thread, as a user would. */
    static void answer(final java.util.function.Consumer<Container> user) {
        // The dialog methods block the test thread until the dialog closes, so the answer comes
        // from this separate thread, which must be started before the dialog call.
        new Thread(() -> {
            // Polls up to 200 times at 50 ms, about ten seconds, then gives up without answering.
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        try {
                            // The user action runs on the event dispatch thread as Swing requires,
                            // and this thread waits for it; only the first showing window is
                            // answered.
                            SwingUtilities.invokeAndWait(() -> user.accept(window));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    static <T> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // Depth-first search; a non-null text is compared through AbstractButton.getText, so
            // text may be given only when type is a button type.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void createDialog() throws Exception {
        final File dir = Files.createTempDirectory("dialog").toFile();
        final File file = new File(dir, "a.txt");
        Files.write(file.toPath(), new byte[] {1});
        answer(window -> {
            JFileChooser chooser = find(window, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Extensions are joined by |col|; approving the chosen file returns its absolute path.
        assertEquals(file.getAbsolutePath(), applet.createDialog("txt|col|bin", "Text", JFileChooser.OPEN_DIALOG));
        answer(window -> find(window, JFileChooser.class, null).cancelSelection());
        // Cancelling returns null while getLastError stays empty, which tells a cancel apart from
        // a failure.
        assertNull(applet.createDialog());
        assertEquals("", applet.getLastError());
    }

    @Test
    public void createPasswordDialog() {
        answer(window -> {
            find(window, JPasswordField.class, null).setText("12345678");
            // The OK button returns the typed password.
            find(window, AbstractButton.class, "OK").doClick();
        });
        assertEquals("12345678", applet.createPasswordDialog("PIN", "Token", 10));
        // The button labelled Отмена (Cancel) gives an empty string, not null.
        answer(window -> find(window, AbstractButton.class, "Отмена").doClick());
        assertEquals("", applet.createPasswordDialog("PIN", "Token", 10));
    }

    @Test
    public void checkPkcs11ModuleExistence() {
        assertFalse(applet.checkPkcs11ModuleExistence("/nonexistent/libpkcs11.so"));
        assertTrue(applet.getLastError().startsWith("Cannot check driver existence"));
    }

    @Test
    public void initDestroyAndLastError() {
        // A fresh instance, so its last error is untouched by the shared applet's earlier calls.
        CryptoApplet page = new CryptoApplet();
        page.init();
        assertEquals("", page.getLastError());
        // The string "null" is treated as a missing argument and produces a fixed error.
        assertNull(page.binToHex("null"));
        assertEquals("Cannot convert bin to hex. Exception message: binInBase64 cannot be null.", page.getLastError());
        page.destroy();
    }
}
