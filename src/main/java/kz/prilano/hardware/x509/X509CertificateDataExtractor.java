/*
 * Turns a parsed certificate's subject public key into the raw bytes the token side works with,
 * choosing how to decode by the algorithm OID in its SubjectPublicKeyInfo.
 */
package kz.prilano.hardware.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.util.UtilCM;

public class X509CertificateDataExtractor {

    /**
     * The certificate's public key as the token reports it (JCEPublicKey.getpKey()): GOST x||y
     * big-endian, RSA the modulus.
     */
    public byte[] getPublicKey(X509CertificateStructure certificate) throws IOException {
        SubjectPublicKeyInfo publicKeyInfo = certificate.getSubjectPublicKeyInfo();
        String oid = publicKeyInfo.getAlgorithmId().getObjectId().getId();
        byte[] keyData = publicKeyInfo.getPublicKeyData().getBytes();
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
            // The RSA bit string holds a DER RSAPublicKey sequence; BigInteger.toByteArray is
            // two's-complement, so a modulus with its top bit set gains a leading zero byte.
            return new RSAPublicKeyStructure((ASN1Sequence) ASN1Object.fromByteArray(keyData)).getModulus().toByteArray();
        } else if (oid.equals(GammaObjectIndentifiers.gost34310_GammaTech_A.getId())
                || oid.equals(GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId())
                || oid.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {
            // The offset keyData.length - 64 points at the last 64 bytes: for 80 bytes of key data
            // it is 16; any OID not listed falls through to the exception.
            return UtilCM.reverseParts(keyData, keyData.length - 64);
        }
        throw new IllegalArgumentException("Unknown algorithm id in subject public key info: " + oid);
    }
}
