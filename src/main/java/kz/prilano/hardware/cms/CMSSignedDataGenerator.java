package kz.prilano.hardware.cms;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;

import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.JCESignature;

/**
 * Placeholder until issue 6 (CMS) lands.
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator {
    public static final String DIGEST_GOST3411G = "issue 6";
    public void addSigner(JCEPrivateKey key, X509Certificate cert, String digestOid) { throw new UnsupportedOperationException("CMSSignedDataGenerator: issue 6"); }
    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, JCESignature signature) { throw new UnsupportedOperationException("CMSSignedDataGenerator: issue 6"); }
}
