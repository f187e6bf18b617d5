/*
 * Signs text and files into CMS through the applet on the token readers, then checks that
 * verification passes on the original and fails on altered bytes or other data. Each test first
 * enrolls a fresh key object (key pair, PKCS#10, TestCa certificate) under a unique name so tests
 * do not disturb each other's objects.
 */
package kz.prilano.hardware.applet;

import static kz.prilano.hardware.applet.AppletTokens.GAMMA;
import static kz.prilano.hardware.applet.AppletTokens.PIN;
import static kz.prilano.hardware.applet.AppletTokens.applet;
import static kz.prilano.hardware.applet.AppletTokens.b64;
import static kz.prilano.hardware.applet.AppletTokens.enroll;
import static kz.prilano.hardware.applet.AppletTokens.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

/**
 * CMS: signing on the tokens (GOST on the Gamma applet, RSA on SoftHSM), verifying, reading.
 */
public class CmsTest {
    static final String TEXT = "Подписанный текст";

    /** The CMS with the first occurrence of a byte sequence changed, or its last signature byte. */
    static String tamper(String pkcs7, byte[] part) {
        byte[] bytes = Base64.decode(pkcs7);
        // The target defaults to the last byte and stays there when part is null or never found.
        int at = bytes.length - 1;
        // i stops at bytes.length - part.length, so the window never runs past the end: 10 bytes
        // and a 3-byte part give i from 0 to 7.
        for (int i = 0; part != null && i + part.length <= bytes.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                at = i;
                break;
            }
        }
        // Flipping the lowest bit changes one byte while the array length stays the same.
        bytes[at] ^= 1;
        return b64(bytes);
    }

    void attachedString(String reader, String algorithm) throws Exception {
        String name = name("cms-" + algorithm);
        // Algorithm type 1 is used for GOST keys and 3 for RSA keys when the key pair is
        // generated.
        String cert = enroll(reader, algorithm.equals("gost") ? 1 : 3, name, algorithm);
        String pkcs7 = applet.createPkcs7(reader, TEXT, CryptoApplet.STRING, true, name, PIN, algorithm);
        // With "null" as data the attached signature verifies on its own; passing the same text
        // explicitly also verifies, as the last check shows.
        assertTrue(applet.getLastError(), applet.verifyPkcs7(pkcs7, "null", CryptoApplet.STRING));
        assertEquals(TEXT, applet.getInfoFromPkcs7(pkcs7));
        assertEquals(cert, applet.getCertFromPkcs7(pkcs7));
        assertFalse(applet.verifyPkcs7(tamper(pkcs7, null), "null", CryptoApplet.STRING));
        // The UTF-8 text appears verbatim inside an attached CMS, so tampering there changes the
        // signed content rather than the signature.
        assertFalse(applet.verifyPkcs7(tamper(pkcs7, TEXT.getBytes("UTF-8")), "null", CryptoApplet.STRING));
        assertTrue(applet.verifyPkcs7(pkcs7, TEXT, CryptoApplet.STRING));
    }

    @Test
    public void gostAttachedString() throws Exception {
        attachedString(GAMMA, "gost");
    }

    @Test
    public void rsaAttachedString() throws Exception {
        attachedString(Pkcs11TokenTest.HSM, "rsa");
    }

    @Test
    public void detachedFile() throws Exception {
        File file = File.createTempFile("signed", ".txt");
        File other = File.createTempFile("other", ".txt");
        Files.write(file.toPath(), TEXT.getBytes("UTF-8"));
        Files.write(other.toPath(), "другое".getBytes("UTF-8"));

        String name = name("cms-file");
        enroll(GAMMA, 1, name, "gost");
        // false asks for a detached signature over the file's bytes, so the CMS carries no content
        // and verification later needs the file path.
        String pkcs7 = applet.createPkcs7(GAMMA, file.getPath(), false, name, PIN);
        assertTrue(applet.getLastError(), applet.verifyPkcs7(pkcs7, file.getPath()));
        assertFalse(applet.verifyPkcs7(pkcs7, other.getPath()));
        assertNull(applet.getInfoFromPkcs7(pkcs7));
        assertTrue(applet.getLastError().contains("PKCS#7 has no content"));

        String rsa = name("cms-file-rsa");
        enroll(Pkcs11TokenTest.HSM, 3, rsa, "rsa");
        pkcs7 = applet.createPkcs7(Pkcs11TokenTest.HSM, file.getPath(), false, rsa, PIN, "rsa");
        assertTrue(applet.getLastError(), applet.verifyPkcs7(pkcs7, file.getPath()));
        assertFalse(applet.verifyPkcs7(pkcs7, other.getPath()));

        // Asking for an attached signature over a file is refused.
        assertNull(applet.createPkcs7(GAMMA, file.getPath(), true, name, PIN));
        assertTrue(applet.getLastError().contains("File can be used only for detached signature"));
        file.delete();
        other.delete();
    }

    @Test
    public void objectWithoutCertificateRefused() {
        String name = name("cms-bare");
        // The key pair is made but no certificate is installed, so signing is refused with an
        // error naming the object.
        applet.generateKeyPair(GAMMA, 1, name, PIN);
        assertNull(applet.createPkcs7(GAMMA, TEXT, CryptoApplet.STRING, true, name, PIN, "gost", "null"));
        assertTrue(applet.getLastError().endsWith("Object '" + name + "' have not a certificate."));
    }
}
