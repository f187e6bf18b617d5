/*
 * Base for token private keys, holding the algorithm string, a numeric type matched against
 * CryptoParam constants, a password and a digest algorithm.
 */
package kz.prilano.hardware.jce;

import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

public abstract class JCEPrivateKey
        extends Key {
    protected String algoritm;
    protected byte algId;
    protected String pass;
    protected String digestAlg;

    public byte getAlgId() {
        return algId;
    }

    public String getAlgorithm() {
        return algoritm;
    }

    /**
     * Any algorithm other than "RSA" maps to the GOST 34.11 OID; RSA maps to the SHA-1 OID.
     */
    public String getDigestAlg() {
        if (!algoritm.equals("RSA")){
            return GammaObjectIndentifiers.gost34311.getId();
        }else{
            return OIWObjectIdentifiers.idSHA1.getId();
        }

    }

    /**
     * Null and empty passwords both throw, so a password must be set first.
     */
    public String getPass() {
        if(pass == null || pass.isEmpty())
            throw new IllegalArgumentException("Password not be set");
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
