/*
 * Runs a Vista message round trip on a Gamma token through the applet. enroll makes one signing
 * object (1) and two exchange objects (2), and createVistaMessage packs a Cyrillic-named text file
 * and a random binary file into a .cms file. parseVistaMessage is then checked in mode 0 for the
 * header, in mode 2 for extraction with a true or false verdict, and in mode 1 for an error.
 */
package kz.prilano.hardware.applet;

import static kz.prilano.hardware.applet.AppletTokens.GAMMA;
import static kz.prilano.hardware.applet.AppletTokens.PIN;
import static kz.prilano.hardware.applet.AppletTokens.applet;
import static kz.prilano.hardware.applet.AppletTokens.enroll;
import static kz.prilano.hardware.applet.AppletTokens.name;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import kz.prilano.hardware.util.UtilCM;

/**
 * Vista messages on a Gamma token: signed by one object, encrypted from one exchange object to another.
 */
public class VistaTest {

    static String serial(String certificate) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certificate)));
        // Hex of BigInteger.toByteArray, so a serial whose top bit is set gains a leading 00 byte;
        // the header fields are compared against this form.
        return UtilCM.array2hex(cert.getSerialNumber().toByteArray());
    }

    @Test
    public void createAndParse() throws Exception {
        String sign = name("vsign");
        String senderExchange = name("vexch");
        String recipientExchange = name("vrcpt");
        String signCert = enroll(GAMMA, 1, sign, "gost");
        String senderCert = enroll(GAMMA, 2, senderExchange, "gost");
        String recipientCert = enroll(GAMMA, 2, recipientExchange, "gost");

        File dir = Files.createTempDirectory("vista").toFile();
        File first = new File(dir, "первый.txt");
        File second = new File(dir, "second.bin");
        Files.write(first.toPath(), "содержимое".getBytes("UTF-8"));
        byte[] binary = new byte[1001];
        // Seed 7 gives the same 1001 bytes on every run.
        new java.util.Random(7).nextBytes(binary);
        Files.write(second.toPath(), binary);

        String message = applet.createVistaMessage(GAMMA, first.getPath() + "|col|" + second.getPath(), dir.getPath(),
                sign, senderExchange, PIN, recipientCert, (byte) 3, "Заголовок");
        assertTrue(applet.getLastError(), message.startsWith(dir.getPath() + File.separator) && message.endsWith(".cms"));

        // Mode 0 answers ten |col| fields: the title, 000011, the subject DN and serial of the
        // signer, sender and recipient objects, the file count, and the bare file names joined
        // with |row|.
        String[] info = applet.parseVistaMessage(GAMMA, 0, message, dir.getPath(), PIN, "null", "null").split("\\|col\\|");
        assertEquals("Заголовок", info[0]);
        assertEquals("000011", info[1]);
        assertEquals("CN=" + sign + ",C=KZ", info[2]);
        assertEquals(serial(signCert), info[3]);
        assertEquals("CN=" + senderExchange + ",C=KZ", info[4]);
        assertEquals(serial(senderCert), info[5]);
        assertEquals("CN=" + recipientExchange + ",C=KZ", info[6]);
        assertEquals(serial(recipientCert), info[7]);
        assertEquals("2", info[8]);
        assertEquals("первый.txt|row|second.bin", info[9]);

        File out = Files.createTempDirectory("vista-out").toFile();
        // Mode 2 writes the files into out and answers the verdict, the count and the written
        // paths joined with |row|; with signCert and senderCert the verdict is true.
        assertEquals("true|col|2|col|" + new File(out, "первый.txt") + "|row|" + new File(out, "second.bin"),
                applet.parseVistaMessage(GAMMA, 2, message, out.getPath(), PIN, signCert, senderCert));
        assertArrayEquals("содержимое".getBytes("UTF-8"), Files.readAllBytes(new File(out, "первый.txt").toPath()));
        assertArrayEquals(binary, Files.readAllBytes(new File(out, "second.bin").toPath()));

        // The sender's certificate in the signer's place makes the verdict false, while the count
        // stays 2.
        assertTrue(applet.parseVistaMessage(GAMMA, 2, message, out.getPath(), PIN, senderCert, senderCert).startsWith("false|col|2|col|"));
        // Mode 1 gives null and leaves the reason in getLastError.
        assertNull(applet.parseVistaMessage(GAMMA, 1, message, out.getPath(), PIN, "null", "null"));
        assertEquals("Cannot parse Vista message. Exception message: kz.prilano.hardware.crypto.RuntimeCryptoException: Unknown information type: '1'.",
                applet.getLastError());
    }
}
