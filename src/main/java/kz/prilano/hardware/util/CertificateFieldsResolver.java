package kz.prilano.hardware.util;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertificateFieldsResolver {

    /**
     * The serial number of a certificate or of a BigInteger: type 0 as upper-case hex of its
     * bytes, type 1 as the bytes.
     */
    public Object getSerialNumber(Object source, int type) {
        BigInteger serialNumber;
        if (source instanceof X509Certificate) {
            serialNumber = ((X509Certificate) source).getSerialNumber();
        } else if (source instanceof BigInteger) {
            serialNumber = (BigInteger) source;
        } else {
            throw new IllegalArgumentException("Unknown serial number source: " + source);
        }
        switch (type) {
            case 0:
                return UtilCM.array2hex(serialNumber.toByteArray());
            case 1:
                return serialNumber.toByteArray();
            default:
                throw new IllegalArgumentException("Unknown serial number type: " + type);
        }
    }
}
