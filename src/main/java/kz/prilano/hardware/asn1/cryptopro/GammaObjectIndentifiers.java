/*
 * Declares object identifiers under the arc held in the string GOST_id, each built by appending a
 * suffix; for example, GOST_id + ".1.2.2" gives 1.3.6.1.4.1.6801.1.2.2.
 */
package kz.prilano.hardware.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface GammaObjectIndentifiers {
    String GOST_id = "1.3.6.1.4.1.6801";

    /**
     * ГОСТ алгоритмы
     */
    DERObjectIdentifier tumar = new DERObjectIdentifier(GOST_id + ".1.1.1");

    /**
     * gost34311 and gostR3411 carry the same identifier, so either name matches it.
     */
    DERObjectIdentifier gost34311 = new DERObjectIdentifier(GOST_id + ".1.2.1");
    DERObjectIdentifier gostR3411 = new DERObjectIdentifier(GOST_id + ".1.2.1");
    DERObjectIdentifier gost34310 = new DERObjectIdentifier(GOST_id + ".1.2.2");


    DERObjectIdentifier gost34310_GammaTech_A = new DERObjectIdentifier(GOST_id + ".1.5.8");
    DERObjectIdentifier gost34310_GammaTech_A_EX = new DERObjectIdentifier(GOST_id + ".1.8.8");
    DERObjectIdentifier gost34310_GammaTech_B = new DERObjectIdentifier(GOST_id + ".1.5.14");
    DERObjectIdentifier gost28147 = new DERObjectIdentifier(GOST_id + ".1.2.4");
    DERObjectIdentifier tumardh = new DERObjectIdentifier(GOST_id + ".1.4.4");
}
