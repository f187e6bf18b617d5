package kz.prilano.hardware.asn1;

import org.bouncycastle.asn1.DERObject;

/**
 * Common supertype of the parser interfaces here; each can yield a DERObject.
 */
public interface DEREncodable
{

    /**
     * Возвращает представление объекта в виде DERObject.
     */
    DERObject  getDERObject();
}
