package kz.prilano.hardware.crypto.pcsc.kztoken;

import kz.prilano.hardware.jce.JCEPrivateKey;

/**
 * Класс расширения, для хранения данных контейнера и оперирования ими с крипто
 * устройством KzToken для JCE Gamma
 */
public class GammaKzTokenPrivateKey extends JCEPrivateKey {

    /**
     * Стандартный конструктор
     *
     * @param name имя контейнера
     * @param pass пароль доступа
     * @param algId идентификатор алгоритма
     */
    public GammaKzTokenPrivateKey(String name, String pass, byte algId) {
        this.name = name;
        this.pass = pass;
        this.algId = algId;
        // The algorithm name is always ECGOST3410; algId is kept separately as the token's key
        // algorithm identifier.
        this.algoritm = "ECGOST3410";
    }
}
