/*
 * Holds one curve parameter set as constant byte arrays, decoded from hex when the class loads.
 */
package kz.prilano.hardware.crypto.software.param;

import org.bouncycastle.util.encoders.Hex;

/**
 * Параметры эллиптической кривой, набор A (ГОСТ Р 34.10-2001, CryptoPro-A), big-endian.
 */
public class ECElipticCurveParametr {
    public static final byte[] param_a_p = Hex.decode("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFD97");
    public static final byte[] param_a_a = Hex.decode("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFD94");
    /**
     * Each value keeps the length it is written with, with no padding to 32 bytes, so this one and
     * the next are one byte each and readers must not assume a fixed width.
     */
    public static final byte[] param_a_b = Hex.decode("A6");
    public static final byte[] param_a_x = Hex.decode("01");
    public static final byte[] param_a_y = Hex.decode("8D91E471E0989CDA27DF505A453F2B7635294F2DDF23E3B122ACC99C9E9F1E14");
    public static final byte[] param_a_q = Hex.decode("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF6C611070995AD10045841B09B761B893");
}
