/*
 * Runs the applet's token methods with the rsa algorithm on the SoftHSM reader, which is also
 * listed as a gost JaCartaToken device. Token output, including PKCS#10 signatures, OCSP serials
 * and timestamp imprints, is checked with the JDK's RSA, SHA-1 and certificate classes. The last
 * test checks which CryptoObject kinds count as PKCS#11 objects and which library name
 * DeviceParameter picks for each algorithm.
 */
package kz.prilano.hardware.applet;

import static kz.prilano.hardware.applet.AppletTokens.PIN;
import static kz.prilano.hardware.applet.AppletTokens.applet;
import static kz.prilano.hardware.applet.AppletTokens.enroll;
import static kz.prilano.hardware.applet.AppletTokens.name;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import kz.prilano.hardware.crypto.pkcs11.PKCS11Helper;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.jce.param.PKCS11Param;
import kz.prilano.hardware.util.UtilCM;

/**
 * The token methods with algorithm "rsa" on a PKCS#11 token: SoftHSM behind the reader "SoftHSM".
 */
public class Pkcs11TokenTest {
    static final String HSM = "SoftHSM";

    /**
     * Object row under rsa, with column 1 as the type, 2 the algorithm and 3 the certificate.
     */
    static String[] objectRow(String name) {
        return AppletTokens.objectRow(HSM, "rsa", name);
    }

    @Test
    public void devicesAndModule() {
        String devices = applet.getDevices();
        // SoftHSM appears twice, once per algorithm, under different device classes.
        assertTrue(devices, devices.contains("SoftHSM|col|JaCartaToken|col|gost|col|true|row|SoftHSM|col|JaCarta|col|rsa|col|true"));
        assertTrue(applet.checkPkcs11ModuleExistence("/usr/lib/softhsm/libsofthsm2.so"));
    }

    @Test
    public void generateListAndDelete() {
        String name = name("rsa");
        // After reverseParts, the type 3 key's bytes read as a BigInteger of 1024 bits.
        byte[] modulus = UtilCM.reverseParts(Base64.decode(applet.generateKeyPair(HSM, 3, name, PIN, "rsa")), 0);
        assertEquals(1024, new java.math.BigInteger(modulus).bitLength());
        String exchange = name("rsa-ex");
        // Type 8 gives a 2048-bit modulus on the same path.
        assertEquals(2048, new java.math.BigInteger(UtilCM.reverseParts(Base64.decode(
                applet.generateKeyPair(HSM, 8, exchange, PIN, "rsa")), 0)).bitLength());
        assertEquals("3", objectRow(name)[1]);
        assertEquals("RSA", objectRow(name)[2]);
        assertEquals("8", objectRow(exchange)[1]);
        assertNull(applet.generateKeyPair(HSM, 3, name, PIN, "rsa"));
        assertTrue(applet.getLastError().contains("already exists"));

        assertTrue(applet.deleteKeyPair(HSM, exchange, PIN, "rsa"));
        assertNull(objectRow(exchange));
        // A gost key on this token is refused by the module with CKR_MECHANISM_INVALID.
        assertNull(applet.generateKeyPair(HSM, 1, name("gost"), PIN, "gost"));
        assertTrue(applet.getLastError().endsWith("CKR_MECHANISM_INVALID."));
    }

    @Test
    public void pkcs10VerifiedByTheJdkAndCertificate() throws Exception {
        String name = name("req");
        applet.generateKeyPair(HSM, 3, name, PIN, "rsa");
        String pkcs10 = applet.createPkcs10(HSM, "CN=Rsa User,C=KZ", "User", name, PIN, "rsa");
        assertEquals("C=KZ,CN=Rsa User|col|rsa", applet.getPkcs10Info(pkcs10));
        CertificationRequest request = CertificationRequest.getInstance(ASN1Object.fromByteArray(Base64.decode(pkcs10)));
        // The JDK key is built from the request's own SubjectPublicKeyInfo, so the check needs
        // nothing from the token.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getDEREncoded()));
        // The request signature has to verify as SHA1withRSA over the DER
        // CertificationRequestInfo.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(key);
        signature.update(request.getCertificationRequestInfo().getDEREncoded());
        assertTrue(signature.verify(request.getSignature().getBytes()));

        // the one-argument JCESignature signs a SHA-1 DigestInfo for rsa
        CryptoObject rsa = CryptoObject.getInstance("JaCarta", "rsa");
        // init opens SoftHSM with the JaCarta library name, and KzTokenTest.key then finds the
        // private key by name.
        rsa.init(new PKCS11Param(HSM, PKCS11Param.JACARTA_PKCS11_LIB_NAME));
        JCESignature signer = new JCESignature(rsa);
        signer.initSign(KzTokenTest.key(rsa, name).getPrivateKey());
        signer.update("данные".getBytes("UTF-8"));
        // Re-initialising the JDK Signature resets it, so the same object verifies the new data.
        signature.initVerify(key);
        signature.update("данные".getBytes("UTF-8"));
        assertTrue(signature.verify(signer.sign()));

        // The certificate is issued for a different key, so installing it on name is refused.
        String cert = enroll(HSM, 5, name("cert"), "rsa");
        assertFalse(applet.setCertificate(HSM, cert, name, PIN, "rsa"));
        assertTrue(applet.getLastError().endsWith("Public keys don't match."));
        assertTrue(applet.setCertificate(HSM, AppletTokens.b64(AppletTokens.ca.certificate), name, PIN, "rsa"));
        assertEquals("", objectRow(name)[3]);
    }

    @Test
    public void pinSerialMemoryAndLicence() {
        assertTrue(applet.checkPassword(HSM, PIN, "rsa"));
        // The reader string "null" falls back to the first rsa device, which accepts the same PIN.
        assertTrue(applet.checkPassword("null", PIN, "rsa"));
        assertFalse(applet.checkPassword(HSM, "00000000", "rsa"));
        // A wrong PIN returns false without leaving an error message.
        assertEquals("", applet.getLastError());
        // PIN change is not available here, and the error mentions C_SetPIN.
        assertFalse(applet.changePassword(HSM, PIN, "87654321", "rsa"));
        assertTrue(applet.getLastError().contains("no C_SetPIN"));
        // The serial is lowercase hex here, unlike the uppercase Gamma serial.
        assertTrue(applet.getSerialNumber(HSM, "rsa").matches("[0-9a-f]{16}"));
        // Only a non-null result is checked for free memory.
        assertTrue(applet.getFreeMemorySize(HSM, "rsa") != null);
        assertTrue(applet.checkLicense(HSM, "rsa"));
    }

    @Test
    public void ocspAndTimestampRequests() throws Exception {
        String name = name("ocsp");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(enroll(HSM, 3, name, "rsa"))));
        OCSPRequest ocsp = OCSPRequest.getInstance(ASN1Object.fromByteArray(Base64.decode(applet.createOcspRequest(HSM, name, PIN, "rsa"))));
        assertEquals(cert.getSerialNumber(), Request.getInstance(ocsp.getTbsRequest().getRequestList().getObjectAt(0))
                .getReqCert().getSerialNumber().getValue());

        // Here name fills the argument left as "null" in the Gamma test, and for rsa the imprint
        // algorithm and digest must match the JDK's SHA-1 of the text.
        TimeStampRequest request = new TimeStampRequest(Base64.decode(applet.createTimestampRequest(HSM, "данные",
                CryptoApplet.STRING, "null", name, PIN, "rsa")));
        assertEquals("1.3.14.3.2.26", request.getMessageImprintAlgOID());
        assertArrayEquals(MessageDigest.getInstance("SHA1").digest("данные".getBytes("UTF-8")), request.getMessageImprintDigest());
    }

    @Test
    public void objectKindsAndLibraryNames() {
        CryptoObject rsa = CryptoObject.getInstance("JaCarta", "rsa");
        // Of the four kinds checked, only GammaJaCarta is not a PKCS#11 object.
        assertTrue(PKCS11Helper.isPKCS11Object(rsa));
        assertTrue(PKCS11Helper.isPKCS11Object(CryptoObject.getInstance("SafeNetToken", "gost")));
        assertTrue(PKCS11Helper.isPKCS11Object(CryptoObject.getInstance("JaCartaToken", "gost")));
        assertFalse(PKCS11Helper.isPKCS11Object(CryptoObject.getInstance("GammaJaCarta", "gost")));

        // Without setRsa, the no-argument getLibraryName follows the gost device's library; after
        // setRsa(true) it returns the rsa device's library.
        DeviceParameter device = new DeviceParameter();
        device.setGostDeviceName("SafeNetToken");
        device.setRsaDeviceName("RuToken");
        assertEquals(PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME, device.getLibraryName("gost"));
        assertEquals(PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME, device.getLibraryName("rsa"));
        assertEquals(PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME, device.getLibraryName());
        device.setRsa(true);
        assertEquals(PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME, device.getLibraryName());

        // init binds rsa to the SoftHSM slot before the password check.
        rsa.init(new PKCS11Param(HSM, PKCS11Param.JACARTA_PKCS11_LIB_NAME));
        assertTrue(rsa.checkPassword(PIN));
    }
}
