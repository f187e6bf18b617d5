/*
 * Adds to Bouncy Castle's OCSP identifiers one more OID, arc 9 under pkix_ocsp.
 */
package kz.prilano.hardware.asn1.ocsp;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface OCSPObjectIdentifiers extends org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers {

    DERObjectIdentifier id_pkix_ocsp_extended_revoke = new DERObjectIdentifier(pkix_ocsp + ".9");
}
