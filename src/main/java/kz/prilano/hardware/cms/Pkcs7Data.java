package kz.prilano.hardware.cms;

import java.io.File;

/**
 * Placeholder until issue 6 (CMS) lands.
 */
public class Pkcs7Data {
    public Pkcs7Data(byte[] signedData) { throw new UnsupportedOperationException("Pkcs7Data: issue 6"); }
    public Pkcs7Data(byte[] signedData, File data) { this(signedData); }
    public Pkcs7Data(byte[] signedData, byte[] data) { this(signedData); }
    public byte[] getData() { return null; }
    public boolean verify() { return false; }
}
