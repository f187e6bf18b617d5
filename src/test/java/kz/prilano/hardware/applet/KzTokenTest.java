/*
 * Shows that the applet refuses the KzToken reader at its version and licence check, then drives
 * KzTokenGammaObject directly after that refusal. refusedToken returns a token object whose init
 * threw, and the key, signature, certificate, delete, PIN and serial checks all run on that
 * object. Signatures are verified in software against the listed public keys. The key-file name
 * parser is also tested on a hand-built byte array.
 */
package kz.prilano.hardware.applet;

import static kz.prilano.hardware.applet.AppletTokens.PIN;
import static kz.prilano.hardware.applet.AppletTokens.applet;
import static kz.prilano.hardware.applet.AppletTokens.ca;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.pcsc.kztoken.KzTokenGammaObject;
import kz.prilano.hardware.crypto.pcsc.kztoken.KzTokenMapKeyFile;
import kz.prilano.hardware.crypto.software.GostSignatureVerifier;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.PcscParam;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.util.UtilCM;

/**
 * KzToken: the applet stops at the licence check; behind it, the token object on the stand-in card.
 */
public class KzTokenTest {
    /**
     * Reader of the KzToken card, whose device row carries false in the last column.
     */
    static final String KZ = "KzToken 0";
    /**
     * Message the applet reports for this card; the exception from init carries the same text
     * without the final full stop.
     */
    static final String REFUSED = "Device with version 2.0 not supported. Supported version: 1.4.";

    @Test
    public void licenceCheckRefusesTheToken() {
        assertTrue(applet.getDevices().contains("KzToken 0|col|KzToken|col|gost|col|false"));
        // generateKeyPair fails on this reader, and the version refusal ends the error text.
        assertNull(applet.generateKeyPair(KZ, 1, "kz", PIN));
        assertTrue(applet.getLastError(), applet.getLastError().endsWith(REFUSED));
        assertFalse(applet.checkLicense(KZ, "gost"));
        assertTrue(applet.getLastError().startsWith("Cannot check license"));
    }

    /** The token object whose init the licence check refused, still connected to the card. */
    static KzTokenGammaObject refusedToken() {
        KzTokenGammaObject token = (KzTokenGammaObject) CryptoObject.getInstance("KzToken", "gost");
        try {
            token.init(new PcscParam(KZ));
            // init must throw, so reaching fail() means the version check accepted the card.
            fail();
        } catch (JCEHardwareException e) {
            // substring drops the trailing full stop that the applet's message adds.
            assertEquals(REFUSED.substring(0, REFUSED.length() - 1), e.getMessage());
        }
        return token;
    }

    static List<JCEKeyPair> keys(CryptoObject token) {
        // Collections.list copies the key enumeration into a list, so callers can walk it more
        // than once.
        return Collections.list(token.getKeyList(PIN));
    }

    static JCEKeyPair key(CryptoObject token, String name) {
        // Linear search by private-key name, returning null when nothing matches; tests use that
        // null to confirm a deletion.
        for (JCEKeyPair pair : keys(token)) {
            if (pair.getPrivateKey().getName().equals(name)) {
                return pair;
            }
        }
        return null;
    }

    @Test
    public void tokenBehindTheCheck() throws Exception {
        KzTokenGammaObject token = refusedToken();
        // nanoTime suffixes keep names from clashing with keys left on the card by earlier runs.
        String first = "kz-a" + System.nanoTime();
        String second = "kz-b" + System.nanoTime();
        JCEKeyPair created = token.createKey(1, first, PIN);
        token.createKey(2, second, PIN);
        List<String> names = new ArrayList<String>();
        for (JCEKeyPair pair : keys(token)) {
            names.add(pair.getPrivateKey().getName());
        }
        assertTrue(names.containsAll(java.util.Arrays.asList(first, second)));
        JCEKeyPair listed = key(token, first);
        // The listed pair must carry the same public key bytes that createKey returned.
        assertArrayEquals(created.getPublicKey().getpKey(), listed.getPublicKey().getpKey());
        // The type passed to createKey comes back as the private key's algorithm id.
        assertEquals(2, key(token, second).getPrivateKey().getAlgId());

        // signature over the reversed GOST 34.311 digest, as JCESignature passes it
        byte[] data = "подписываемые данные".getBytes("UTF-8");
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        JCEPrivateKey privateKey = listed.getPrivateKey();
        // The signature must verify under its own key's public key and fail under the second
        // key's, so the card really signs with the chosen key.
        byte[] signature = token.signature(privateKey, UtilCM.inverseByte(hash));
        GostSignatureVerifier verifier = new GostSignatureVerifier();
        assertTrue(verifier.verify(listed.getPublicKey().getpKey(), UtilCM.inverseByte(hash), signature));
        assertFalse(verifier.verify(key(token, second).getPublicKey().getpKey(), UtilCM.inverseByte(hash), signature));

        // a certificate for the key, read back with the pair
        byte[] blob = UtilCM.concat(new byte[16], UtilCM.reverseParts(listed.getPublicKey().getpKey(), 0));
        byte[] cert = ca.issue(new X509Name("CN=" + first), new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(KZObjectIndentifiers.GOST_34_310_KEY, new DERNull()), blob), new X509ExtensionsGenerator());
        token.setCertificate(cert, privateKey);
        // Only the first key gets the certificate, and the second pair still reads back a null
        // blob.
        assertArrayEquals(cert, key(token, first).getCertBlob());
        assertNull(key(token, second).getCertBlob());

        token.deleteKey(second, PIN);
        assertNull(key(token, second));
        // Deleting a name that is already gone throws IllegalArgumentException naming the key,
        // rather than doing nothing.
        try {
            token.deleteKey(second, PIN);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Key not found: " + second, e.getMessage());
        }
    }

    /**
     * The timeout fails the test if parsing the last, unterminated name never ends.
     */
    @Test(timeout = 5000)
    public void containerWithUnterminatedLastName() {
        // The array ends right after 'c','d' with no terminating zero, yet the parser must still
        // return both names and map "cd" to id 4.
        KzTokenMapKeyFile container = new KzTokenMapKeyFile(new byte[] {1, 0, 0, 0x10, 3, 'a', 'b', 0, 4, 'c', 'd'});
        assertArrayEquals(new Object[] {"ab", "cd"}, container.getNamesElement());
        assertEquals(4, container.getIdElement("cd"));
    }

    @Test
    public void pinAndSerialBehindTheCheck() {
        KzTokenGammaObject token = refusedToken();
        assertTrue(token.checkPassword(PIN));
        assertFalse(token.checkPassword("00000000"));
        // The PIN is changed and later put back to PIN, so other tests can still log in.
        token.changePassword(PIN, "87654321");
        assertTrue(token.checkPassword("87654321"));
        try {
            token.changePassword(PIN, "11111111");
            fail();
        } catch (JCEHardwareException e) {
            // Changing with the old PIN throws, and the message ends with the value 0x6300 in
            // decimal.
            assertTrue(e.getMessage().endsWith(String.valueOf(0x6300)));
        }
        token.changePassword("87654321", PIN);
        assertTrue(token.getSerialNumber().matches("[0-9A-F]{16}"));
    }
}
