package kz.prilano.hardware.crypto.pcsc.kztoken;

import kz.prilano.hardware.jce.JCEPublicKey;

/**
 * Класс открытого ключа для JCE Gamma для KzToken
 */
public class GammaKzTokenPublicKey extends JCEPublicKey {
    
    /**
     * Стандартный конструктор
     * 
     * @param name имя связанного контейнера с ключом
     * @param pKey данные открытого ключа
     */
    public GammaKzTokenPublicKey(String name, byte[] pKey) {
        super();
        this.name = name;
        // The key bytes are stored as passed, without a copy, so later changes to the caller's
        // array show through.
        this.pKey = pKey;
    }   
}
