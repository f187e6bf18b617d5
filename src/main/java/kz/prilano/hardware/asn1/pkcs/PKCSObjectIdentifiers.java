package kz.prilano.hardware.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Идентификаторы PKCS и расширений Microsoft для запросов на сертификат.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    DERObjectIdentifier MS_ENROLL_CERTTYPE_EXTENSION = new DERObjectIdentifier("1.3.6.1.4.1.311.20.2");

    DERObjectIdentifier MS_CERT_EXTENSIONS_OBJID = new DERObjectIdentifier("1.3.6.1.4.1.311.2.1.14");
}
