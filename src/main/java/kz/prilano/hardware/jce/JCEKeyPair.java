/*
 * Mutable holder pairing a token's private and public key with an optional certificate blob.
 * getCertBlob returns null until setCertBlob is called. The no-argument constructor leaves both
 * keys null until they are set.
 */
package kz.prilano.hardware.jce;

public class JCEKeyPair {
    private JCEPrivateKey privateKey;
    private JCEPublicKey publicKey;
    private byte[] certBlob = null;

    public JCEKeyPair() {  }

    public JCEKeyPair(JCEPrivateKey privateKey, JCEPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public JCEPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(JCEPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public JCEPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(JCEPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getCertBlob() {
        return certBlob;
    }

    public void setCertBlob(byte[] certBlob) {
        this.certBlob = certBlob;
    }
}
