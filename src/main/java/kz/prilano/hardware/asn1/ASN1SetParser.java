package kz.prilano.hardware.asn1;

import java.io.IOException;

/**
 * Парсер набора ASN.1.
 */

public interface ASN1SetParser
    extends DEREncodable
{

    /**
     * Читает следующий объект набора.
     * @throws IOException
     */
    DEREncodable readObject()
        throws IOException;
}
