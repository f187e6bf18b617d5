package kz.prilano.hardware.asn1;

/**
 * Declares no members of its own; all behavior comes from DEREncodableVector.
 */
public class ASN1EncodableVector
    extends DEREncodableVector
{
    public ASN1EncodableVector()
    {
    }
}
