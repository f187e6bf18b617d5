/*
 * Base for token public keys, storing the raw key bytes by reference.
 */
package kz.prilano.hardware.jce;

public abstract class JCEPublicKey
        extends Key{
    protected byte[] pKey;

    public byte[] getpKey() {
        return pKey;
    }

    public void setpKey(byte[] pKey) {
        this.pKey = pKey;
    }
}
