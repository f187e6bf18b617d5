/*
 * Adapts the GOST 34.11 hash to the MessageDigest engine interface by forwarding each engine call
 * to a GOST3411Digest. The constructor's string both selects the parameter set and becomes the
 * digest's algorithm name.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;

import kz.prilano.hardware.crypto.GOST3411Digest;

public class JCEGOST3411Digest extends MessageDigest {

    private GOST3411Digest gost3411Digest;

    protected JCEGOST3411Digest(String s) {
        super(s);
        // Only "cryptopro" selects the "D-A" parameters; any other string uses the default ones.
        if(s.equals("cryptopro")){
            gost3411Digest = new GOST3411Digest("D-A");
            gost3411Digest.reset();
        } else {
            gost3411Digest = new GOST3411Digest();
            gost3411Digest.reset();
        }

    }

    @Override
    protected void engineUpdate(byte b) {
        gost3411Digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset , int len) {
        gost3411Digest.update(bytes, offset , len);
    }

    @Override
    protected byte[] engineDigest() {
        // The result is always 32 bytes, the GOST 34.11 output size.
        byte[] ret = new byte[32];
        gost3411Digest.doFinal(ret, 0);
        return ret;
    }

    @Override
    protected void engineReset() {
        gost3411Digest.reset();
    }
}
