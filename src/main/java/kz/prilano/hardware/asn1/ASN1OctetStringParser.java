package kz.prilano.hardware.asn1;

import java.io.InputStream;

/**
 * Парсер строки октетов ASN.1.
 */

public interface ASN1OctetStringParser
    extends DEREncodable
{

    /**
     * Возвращает поток с содержимым строки октетов.
     */
    public InputStream getOctetStream();
}
