/*
 * Subclass of Bouncy Castle's DEREncodableVector under this package's name, adding nothing.
 */
package kz.prilano.hardware.asn1;

import org.bouncycastle.asn1.DEREncodableVector;

public class ASN1EncodableVector
    extends DEREncodableVector
{
    public ASN1EncodableVector()
    {
    }
}
