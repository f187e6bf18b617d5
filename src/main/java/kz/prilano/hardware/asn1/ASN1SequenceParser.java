package kz.prilano.hardware.asn1;

import java.io.IOException;

/**
 * Парсер последовательности ASN.1.
 */

public interface ASN1SequenceParser
    extends DEREncodable
{

    /**
     * Читает следующий объект последовательности.
     * @throws IOException
     */
    public DEREncodable readObject()
        throws IOException;
}
