package kz.prilano.hardware.crypto;

import java.lang.reflect.Field;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.ParametersWithSBox;

/**
 * GOST 34.311-95 digest. The no-argument form uses the test parameter set ("D-Test",
 * KZObjectIndentifiers.GOST_34_11_95_TEST); the other takes the S-box by its GOST28147Engine name.
 */
public class GOST3411Digest extends org.bouncycastle.crypto.digests.GOST3411Digest {

    public GOST3411Digest() {
        this("D-Test");
    }

    public GOST3411Digest(String sBoxName) {
        super();
        // Bouncy Castle 1.45 fixes the S-box in its constructor; its cipher keeps the S-box
        // given here when the digest rekeys it.
        try {
            Field cipher = org.bouncycastle.crypto.digests.GOST3411Digest.class.getDeclaredField("cipher");
            cipher.setAccessible(true);
            ((org.bouncycastle.crypto.BlockCipher) cipher.get(this)).init(true,
                    new ParametersWithSBox(null, GOST28147Engine.getSBox(sBoxName)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
