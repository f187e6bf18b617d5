/*
 * Implements GOST R 34.10-2001 arithmetic for the virtual cards with Bouncy Castle, on the curve
 * built from ECElipticCurveParametr's param_a values. It gives random scalars below Q, public keys
 * and signatures as two 32-byte big-endian halves, and VKO agreement hashed with GOST 34.11;
 * fixed, reverse, copy and join shape the byte arrays.
 */
package stubs.pcsc;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import kz.prilano.hardware.crypto.software.param.ECElipticCurveParametr;

/**
 * The mathematics of the virtual GOST cards: GOST R 34.10-2001 keys, signatures and VKO key
 * agreement on the curve of parameter set A, with Bouncy Castle. Numbers travel big-endian.
 */
class Gost {
    static final BigInteger P = new BigInteger(1, ECElipticCurveParametr.param_a_p);
    static final BigInteger Q = new BigInteger(1, ECElipticCurveParametr.param_a_q);
    static final ECCurve.Fp CURVE = new ECCurve.Fp(P, new BigInteger(1, ECElipticCurveParametr.param_a_a),
            new BigInteger(1, ECElipticCurveParametr.param_a_b));
    static final ECPoint G = CURVE.createPoint(new BigInteger(1, ECElipticCurveParametr.param_a_x),
            new BigInteger(1, ECElipticCurveParametr.param_a_y), false);
    static final SecureRandom RANDOM = new SecureRandom();

    static BigInteger random() {
        BigInteger k;
        do {
            k = new BigInteger(256, RANDOM);
        } while (k.signum() == 0 || k.compareTo(Q) >= 0);
        return k;
    }

    /** x||y, each 32 bytes big-endian. */
    static byte[] publicKey(BigInteger d) {
        ECPoint point = G.multiply(d);
        return join(fixed(point.getX().toBigInteger()), fixed(point.getY().toBigInteger()));
    }

    /** r||s, each 32 bytes big-endian, over e. */
    static byte[] sign(BigInteger d, BigInteger e) {
        e = e.mod(Q);
        if (e.signum() == 0) {
            e = BigInteger.ONE;
        }
        while (true) {
            BigInteger k = random();
            BigInteger r = G.multiply(k).getX().toBigInteger().mod(Q);
            BigInteger s = r.multiply(d).add(k.multiply(e)).mod(Q);
            if (r.signum() != 0 && s.signum() != 0) {
                return join(fixed(r), fixed(s));
            }
        }
    }

    /** VKO GOST R 34.10-2001: the GOST 34.11 (D-A) digest of K.x||K.y little-endian, K = (ukm * d) * Q. */
    static byte[] agree(BigInteger d, byte[] otherKey, byte[] ukm) {
        ECPoint other = CURVE.createPoint(new BigInteger(1, copy(otherKey, 0, 32)), new BigInteger(1, copy(otherKey, 32, 32)), false);
        ECPoint k = other.multiply(new BigInteger(1, reverse(ukm)).multiply(d).mod(Q));
        byte[] in = join(reverse(fixed(k.getX().toBigInteger())), reverse(fixed(k.getY().toBigInteger())));
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(in, 0, in.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    static byte[] fixed(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] ret = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, ret, 32 - len, len);
        return ret;
    }

    static byte[] reverse(byte[] data) {
        byte[] ret = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            ret[i] = data[data.length - 1 - i];
        }
        return ret;
    }

    static byte[] copy(byte[] data, int off, int len) {
        byte[] ret = new byte[len];
        System.arraycopy(data, off, ret, 0, len);
        return ret;
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }
}
