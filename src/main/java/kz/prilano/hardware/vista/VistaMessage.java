package kz.prilano.hardware.vista;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.SignerInformation;

import kz.prilano.hardware.jce.CryptoObject;

/**
 * Placeholder until issue 7 (Vista messages) lands.
 */
public class VistaMessage {
    public VistaMessage(String title, byte priority, List<X509Certificate> recipientExchCerts, CryptoObject cryptoObject,
            String senderExchObjectName, String pass) { throw new UnsupportedOperationException("VistaMessage: issue 7"); }
    public VistaMessage(byte[] data) { throw new UnsupportedOperationException("VistaMessage: issue 7"); }
    public void addVistaFile(String name, byte[] data) {}
    public byte[] generateVistaMessage(CryptoObject cryptoObject, String senderSignObjectName, String senderExchObjectName, String pass) { return null; }
    public String getReference() { return null; }
    public String getTitleMessage() { return null; }
    public int getArchType() { return 0; }
    public String getSignSenderName() { return null; }
    public SignerInformation getSignerInfo() { return null; }
    public VistaMessage getEnvelopedData() { return null; }
    public String getExchSenderName() { return null; }
    public byte[] getExchSenderSn() { return null; }
    public List<X509Name> getRecipientsNames() { return null; }
    public List<BigInteger> getRecipientsSerialNumbers() { return null; }
    public int getVistaFileCount() { return 0; }
    public String getVistaFileName(int i) { return null; }
    public boolean isMessageType(byte type) { return false; }
    public boolean verifySign(X509Certificate cert) { return false; }
    public byte[] getFile(int i) { return null; }
    public byte[] getDecryptedFile(CryptoObject cryptoObject, String pass, X509Certificate senderExchCert, int i) { return null; }
}
