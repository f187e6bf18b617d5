package kz.prilano.hardware.asn1;

/**
 * Интерфейс для строковых типов ASN.1.
 */
public interface DERString
{
    /**
     * Возвращает строковое значение.
     */
    String getString();
}
