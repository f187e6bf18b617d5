package kz.prilano.hardware.asn1;

import java.io.IOException;

/**
 * Parser for a tagged ASN.1 object.
 */

public interface ASN1TaggedObjectParser
    extends DEREncodable
{
    public int getTagNo();

    /**
     * Returns a parser for the content under tag, read explicitly or implicitly as isExplicit
     * says.
     */
    public DEREncodable getObjectParser(
        int     tag,
        boolean isExplicit)
        throws IOException;
}
