package kz.prilano.hardware.crypto.pcsc.kztoken;

import kz.prilano.hardware.crypto.pcsc.ErrorId;

/**
 * Набор ошибок, специфичных для устройства KzToken
 */
public class KzTokenErrorId extends ErrorId {
    
    /** Неправильный пин код */
    public static final int RT_SW_WRONG_PIN = 0x6300;       
    /** Файл не найден */
    public static final int RT_SW_FILE_NOT_FOUND = 0x6A82;
}
