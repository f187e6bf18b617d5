package kz.prilano.hardware.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Операции над массивами байтов и сертификатами, общие для всех устройств.
 */
public class UtilCM {

    /**
     * The bytes from off split into two halves (the first len/2 bytes, then the rest), each
     * reversed: little-endian x||y becomes big-endian x||y and back.
     */
    public static byte[] reverseParts(byte[] data, int off) {
        int half = (data.length - off) / 2;
        return concat(inverseCopyByte(data, off, half), inverseCopyByte(data, off + half, data.length - off - half));
    }

    /**
     * The two halves of the bytes from off, swapped.
     */
    public static byte[] swapParts(byte[] data, int off) {
        int half = (data.length - off) / 2;
        return concat(copyByte(data, off + half, data.length - off - half), copyByte(data, off, half));
    }

    public static byte[] inverseCopyByte(byte[] src, int off, int len) {
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = src[off + len - 1 - i];
        }
        return ret;
    }

    public static byte[] inverseByte(byte[] data) {
        return inverseCopyByte(data, 0, data.length);
    }

    public static byte[] copyByte(byte[] src, int off, int len) {
        return Arrays.copyOfRange(src, off, off + len);
    }

    /**
     * a then b; a null part counts as empty.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        a = a == null ? new byte[0] : a;
        b = b == null ? new byte[0] : b;
        byte[] ret = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    public static String array2hex(byte[] data) {
        return array2hex(data, 0, data.length);
    }

    public static String array2hex(byte[] data, int off, int len) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            stringBuilder.append(String.format("%02X", data[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * The unsigned big-endian value of len bytes from off.
     */
    public static short byteToShort(byte[] data, int off, int len) {
        int ret = 0;
        for (int i = off; i < off + len; i++) {
            ret = (ret << 8) | (data[i] & 0xFF);
        }
        return (short) ret;
    }

    @SuppressWarnings("unchecked")
    public static <T> Enumeration<T> makeEnumeration(Object[] objects) {
        return (Enumeration<T>) Collections.enumeration(Arrays.asList(objects));
    }

    /**
     * The DER X.509 certificate at the start of data (token storage may pad it after the
     * certificate), or null when data holds no certificate.
     */
    public static byte[] getCertificateBlob(byte[] data) {
        if (data == null || data.length < 2 || data[0] != 0x30) {
            return null;
        }
        int len = data[1] & 0xFF;
        int off = 2;
        if (len >= 0x80) {
            // long form: the low bits give the count of length bytes (0 is indefinite)
            int count = len & 0x7F;
            if (count == 0 || count > 3 || data.length < 2 + count) {
                return null;
            }
            len = 0;
            for (int i = 2; i < 2 + count; i++) {
                len = (len << 8) | (data[i] & 0xFF);
            }
            off += count;
        }
        if (off + len > data.length) {
            return null;
        }
        byte[] cert = copyByte(data, 0, off + len);
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception e) {
            return null;
        }
        return cert;
    }

    /**
     * 1 end-entity, 2 self-signed CA, 3 other CA (by basicConstraints), 0 a version 1 certificate.
     */
    public static int getCertificateType(byte[] cert) throws Exception {
        X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
        if (x509Certificate.getVersion() == 1) {
            return 0;
        }
        if (x509Certificate.getBasicConstraints() == -1) {
            return 1;
        }
        return x509Certificate.getSubjectX500Principal().equals(x509Certificate.getIssuerX500Principal()) ? 2 : 3;
    }
}
