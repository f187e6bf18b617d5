/*
 * Parses DER certificate bytes into a Bouncy Castle X509CertificateStructure; bytes that are not
 * valid DER make fromByteArray throw IOException.
 */
package kz.prilano.hardware.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class X509InstanceGetter {

    public X509CertificateStructure getX509CertificateStructureInstance(byte[] cert) throws IOException {
        return X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert));
    }
}
