/*
 * Declares object identifiers as interface constants, so each is static and final and shared by
 * every implementer. Each one appends a dotted suffix to KZ_id, whose string form is its dotted
 * identifier, so the arcs nest: every entry under ALGORITHMS begins 1.2.398.3.10.1. That tree
 * branches at .3.10.1.1, .3.10.1.2 and .3.10.1.3, while the three TSA entries sit under .3.3.2.6,
 * outside it.
 */
package kz.prilano.hardware.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Идентификаторы объектов ASN.1 для криптографических алгоритмов.
 */
public interface KZObjectIndentifiers {

    /**
     * Root of every identifier here; the others concatenate it as a string, so changing it moves
     * all of them.
     */
    DERObjectIdentifier KZ_id = new DERObjectIdentifier("1.2.398");

    DERObjectIdentifier BASIC_CRYPTOGRAPHY = new DERObjectIdentifier(KZ_id + ".3.10");

    DERObjectIdentifier ALGORITHMS = new DERObjectIdentifier(KZ_id + ".3.10.1");

    DERObjectIdentifier SIGNATURE = new DERObjectIdentifier(KZ_id + ".3.10.1.1");

    DERObjectIdentifier GOST_34_310 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1");

    DERObjectIdentifier GOST_34_310_KEY = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1");

    /**
     * For example, KZ_id plus ".3.10.1.1.1.1.1" gives 1.2.398.3.10.1.1.1.1.1, one arc below
     * GOST_34_310_KEY.
     */
    DERObjectIdentifier GOST_34_310_KEY_A = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.1");

    DERObjectIdentifier GOST_34_310_KEY_B = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.2");

    DERObjectIdentifier GOST_34_310_KEY_C = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.3");

    DERObjectIdentifier GOST_34_310_KEY_D = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.4");

    DERObjectIdentifier GOST_34_310_SIGNATURE = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2");

    DERObjectIdentifier GOST_34_310_SIGNATURE_0 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2.1");

    DERObjectIdentifier GOST_34_310_SIGNATURE_1 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2.2");


    DERObjectIdentifier ENCRYPTION = new DERObjectIdentifier(KZ_id + ".3.10.1.2");

    DERObjectIdentifier GOST_28147_89 = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1");

    DERObjectIdentifier GOST_28147_89_PARAMETERS = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1");

    /**
     * The last arc here is 0, whereas the A to D entries beside it end in 1 to 4.
     */
    DERObjectIdentifier GOST_28147_89_TEST = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.0");

    DERObjectIdentifier GOST_28147_89_A = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.1");

    DERObjectIdentifier GOST_28147_89_B = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.2");

    DERObjectIdentifier GOST_28147_89_C = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.3");

    DERObjectIdentifier GOST_28147_89_D = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.4");

    DERObjectIdentifier GOST_28147_89_KEY = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.2");

    DERObjectIdentifier GOST_28147_89_KEY_28147_89 = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.2.1");


    DERObjectIdentifier HASH = new DERObjectIdentifier(KZ_id + ".3.10.1.3");

    DERObjectIdentifier GOST_34_11_95 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1");

    DERObjectIdentifier GOST_34_11_95_PARAMETERS = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1");

    DERObjectIdentifier GOST_34_11_95_TEST = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1.0");

    DERObjectIdentifier GOST_34_11_95_1 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1.1");

    /**
     * These three share 1.2.398.3.3.2.6 and differ only in the final arc, 1 to 3.
     */
    DERObjectIdentifier TSA_GOST_KZ = new DERObjectIdentifier(KZ_id + ".3.3.2.6.1");

    DERObjectIdentifier TSA_SHA256_RSA = new DERObjectIdentifier(KZ_id + ".3.3.2.6.2");

    DERObjectIdentifier TSA_GOST_GAMMA = new DERObjectIdentifier(KZ_id + ".3.3.2.6.3");
}
