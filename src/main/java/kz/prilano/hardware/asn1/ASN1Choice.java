package kz.prilano.hardware.asn1;

/**
 * Маркер для типов ASN.1 CHOICE.
 */
public interface ASN1Choice
{
}
