/*
 * Adds to Bouncy Castle's X.509 identifiers the three CRL entry extension OIDs under 2.5.29:
 * reason code, invalidity date and certificate issuer.
 */
package kz.prilano.hardware.asn1.x509;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface X509ObjectIdentifiers extends org.bouncycastle.asn1.x509.X509ObjectIdentifiers {

    DERObjectIdentifier id_ce_reasonCode = new DERObjectIdentifier("2.5.29.21");

    DERObjectIdentifier id_ce_invalidityDate = new DERObjectIdentifier("2.5.29.24");

    DERObjectIdentifier id_ce_certificateIssuer = new DERObjectIdentifier("2.5.29.29");
}
