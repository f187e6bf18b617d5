package kz.prilano.hardware.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.encoders.Base64;

import kz.prilano.hardware.TestCa;

/**
 * The applet as the page calls it on the stand-in tokens, and the test CA that certifies their keys.
 */
public class AppletTokens {
    public static final String GAMMA = "Gamma JaCarta 0";
    public static final String PIN = "12345678";
    public static final CryptoApplet applet = new CryptoApplet();
    public static final TestCa ca;
    private static final AtomicInteger names = new AtomicInteger();

    static {
        applet.init();
        try {
            ca = new TestCa();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** An object name no other test uses. */
    public static String name(String prefix) {
        return prefix + names.incrementAndGet() + "-" + System.nanoTime() % 100000;
    }

    public static String b64(byte[] data) {
        return new String(Base64.encode(data));
    }

    /** The columns getObjects gives for the object of that name, or null. */
    public static String[] objectRow(String reader, String algorithm, String name) {
        for (String row : applet.getObjects(reader, PIN, algorithm).split("\\|row\\|")) {
            String[] columns = row.split("\\|col\\|", -1);
            if (columns[0].equals(name)) {
                return columns;
            }
        }
        return null;
    }

    /** Makes a key pair, its PKCS#10 and a certificate from the test CA, installs it; returns it in base64. */
    public static String enroll(String reader, int algType, String name, String algorithm) throws Exception {
        assertNotNull(applet.getLastError(), applet.generateKeyPair(reader, algType, name, PIN, algorithm));
        String pkcs10 = applet.createPkcs10(reader, "CN=" + name + ",C=KZ", "null", name, PIN, algorithm);
        assertNotNull(applet.getLastError(), pkcs10);
        String cert = b64(ca.issue(Base64.decode(pkcs10)));
        assertTrue(applet.getLastError(), applet.setCertificate(reader, cert, name, PIN, algorithm));
        assertEquals("", applet.getLastError());
        return cert;
    }
}
