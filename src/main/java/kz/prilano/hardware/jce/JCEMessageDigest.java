/*
 * Static factories that always return a JCEGOST3411Digest, plus an abstract MessageDigest base
 * whose digest methods produce 32 bytes through the abstract update and doFinal hooks.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;

public abstract class JCEMessageDigest extends MessageDigest {


    protected JCEMessageDigest(String algorithm) {
        super(algorithm);
    }


    /**
     * Only "cryptopro" yields the D-A variant. The returned objects extend MessageDigest directly,
     * so this class's digest overrides do not apply to them.
     */
    public static MessageDigest getInstance(String algName, String providerName) {
        if(!algName.equals("cryptopro")){
            return new JCEGOST3411Digest("");
        }else{
            return new JCEGOST3411Digest(algName);
        }
    }

    /**
     * Returns the default-parameter digest for every algName.
     */
    public static MessageDigest getInstance(String algName) {
        return new JCEGOST3411Digest("");
    }

    @Override
    public byte[] digest() {
        byte[] ret = new byte[32];
        doFinal(ret, 0);
        return ret;
    }

    @Override
    public byte[] digest(byte[] inputBytes) {
        byte[] ret = new byte[32];
        update(inputBytes, 0, inputBytes.length);
        doFinal(ret, 0);
        return ret;
    }

    public abstract void update(byte[] bytes, int i, int bytesLength);

    public abstract void update(byte input);

    public abstract int doFinal(byte[] ret, int i);

    public abstract void reset();



}
