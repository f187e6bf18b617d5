/*
 * Unit tests for library helpers that need no token: the body of a revocation request built from a
 * certificate, the certificate-template attribute, distinguished-name character checks,
 * Kazakh-to-windows-1251 character mapping, date parsing and GOST digests. Each test builds its
 * input in memory and compares with fixed expected values; the revocation test issues its
 * certificate from a fresh TestCa.
 */
package kz.prilano.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import kz.prilano.hardware.asn1.RevocationRequest;
import kz.prilano.hardware.asn1.cms.MSTemplate;
import kz.prilano.hardware.util.CharacterEncodingConvertor;
import kz.prilano.hardware.util.DNVerifier;
import kz.prilano.hardware.util.DateUtils;
import kz.prilano.hardware.jce.JCEMessageDigest;

/**
 * The library calls offered to other callers.
 */
public class LibraryTest {

    @Test
    public void revocationRequestBody() throws Exception {
        TestCa ca = new TestCa();
        // The subject starts with the Kazakh letter U+04D8, so the windows-1251 conversion of the
        // revocation fields has a letter to map.
        byte[] der = ca.issue(new X509Name("CN=\u04D8лия,GIVENNAME=Test,C=KZ"), ca.spki(), new X509ExtensionsGenerator());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

        // getTbs yields the DER of a four-element sequence; the checks walk into its first
        // element, whose second part carries the set holding the revocation fields.
        ASN1Sequence body = (ASN1Sequence) ASN1Object.fromByteArray(new RevocationRequest(cert, 1).getTbs());
        assertEquals(4, body.size());
        ASN1Sequence parts = (ASN1Sequence) body.getObjectAt(0);
        assertEquals("1.3.6.1.5.5.7.7.5", ((ASN1Sequence) parts.getObjectAt(0)).getObjectAt(1).toString());
        ASN1Sequence part2 = (ASN1Sequence) parts.getObjectAt(1);
        assertEquals(new DERObjectIdentifier("1.3.6.1.5.5.7.7.17"), part2.getObjectAt(1));
        // Fields by position: 0 issuer name, 1 serial number, 2 the reason passed to the
        // constructor (1 here), 4 the subject as windows-1251 octets, whose attributes come out in
        // reverse order separated by comma and space.
        ASN1Sequence fields = (ASN1Sequence) ((ASN1Set) part2.getObjectAt(2)).getObjectAt(0);
        assertEquals(new X509Name(cert.getIssuerDN().getName()), X509Name.getInstance(fields.getObjectAt(0)));
        assertEquals(cert.getSerialNumber(), ((DERInteger) fields.getObjectAt(1)).getValue());
        assertEquals(1, ((DEREnumerated) fields.getObjectAt(2)).getValue().intValue());
        // Kazakh letters become their windows-1251 stand-ins, long attribute names short ones
        assertEquals("C=KZ, G=Test, CN=\u0405лия",
                new String(((DEROctetString) fields.getObjectAt(4)).getOctets(), "windows-1251"));
    }

    @Test
    public void certificateTemplate() throws Exception {
        // getBmpString keeps both Latin and Cyrillic text unchanged when read back.
        assertEquals("CN=Template", MSTemplate.getBmpString("CN=Template").getString());
        assertEquals("Шаблон", MSTemplate.getBmpString("Шаблон").getString());
        ASN1Set template = MSTemplate.getASN1Template("CN=User");
        ASN1Sequence attribute = (ASN1Sequence) template.getObjectAt(0);
        assertEquals("1.3.6.1.4.1.311.2.1.14", attribute.getObjectAt(0).toString());
        // The attribute's value set holds a sequence whose first element is a three-part
        // extension; its octet string at index 2 wraps a DER BMPString of the template name.
        ASN1Sequence extension = (ASN1Sequence) ((ASN1Sequence) ((ASN1Set) attribute.getObjectAt(1)).getObjectAt(0)).getObjectAt(0);
        assertEquals("1.3.6.1.4.1.311.20.2", extension.getObjectAt(0).toString());
        byte[] value = ((org.bouncycastle.asn1.ASN1OctetString) extension.getObjectAt(2)).getOctets();
        assertEquals("CN=User", DERBMPString.getInstance(ASN1Object.fromByteArray(value)).getString());
    }

    @Test
    public void dnCharacters() {
        DNVerifier verifier = new DNVerifier();
        // A plus sign or semicolon inside a value counts as an incorrect character, while Cyrillic
        // text and comma-separated RDNs pass.
        assertTrue(verifier.isHaveIncorrectChar("CN=a+b"));
        assertTrue(verifier.isHaveIncorrectChar("CN=a;b"));
        assertFalse(verifier.isHaveIncorrectChar("CN=Иванов, O=Test"));
    }

    @Test
    public void characterMapping() throws Exception {
        CharacterEncodingConvertor convertor = new CharacterEncodingConvertor();
        // Both table pairs map U+04B0 to U+0402 and U+04D8 to U+0405 and leave Latin letters and
        // spaces alone; swapping the tables maps back.
        assertEquals("\u0402\u0405 abc", convertor.convert("\u04B0\u04D8 abc", CharacterEncodingConvertor.kazChars, CharacterEncodingConvertor.rusChars));
        assertEquals("\u0402\u0405 abc", convertor.convert("\u04B0\u04D8 abc", CharacterEncodingConvertor.tablePart1251k, CharacterEncodingConvertor.tablePart1251));
        assertEquals("\u04B0\u04D8", convertor.convert("\u0402\u0405", CharacterEncodingConvertor.rusChars, CharacterEncodingConvertor.kazChars));
    }

    @Test
    public void dates() throws Exception {
        DateUtils dates = DateUtils.getInstance();
        // A four-digit year with Z and a two-digit year without it give the same instant, printed
        // here in the same format.
        assertEquals("2026-12-17 10:20:30", dates.dateToString(dates.stringToDate("20261217102030Z"), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2026-12-17 10:20:30", dates.dateToString(dates.stringToDate("261217102030"), "yyyy-MM-dd HH:mm:ss"));
        try {
            // Ten digits match neither layout, so stringToDate throws a RuntimeException naming
            // the input.
            dates.stringToDate("2026121710");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Bad time format: 2026121710", e.getMessage());
        }
    }

    @Test
    public void gostDigest() {
        // Fixed vectors: the 32-byte message hashed by the "gost" and the "cryptopro" digest, each
        // with its own 32-byte expected result.
        MessageDigest digest = JCEMessageDigest.getInstance("gost");
        assertArrayEquals(Hex.decode("b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa"),
                digest.digest("This is message, length=32 bytes".getBytes()));
        assertArrayEquals(Hex.decode("2cefc2f7b7bdc514e18ea57fa74ff357e7fa17d652c75f69cb1be7893ede48eb"),
                JCEMessageDigest.getInstance("cryptopro", "").digest("This is message, length=32 bytes".getBytes()));
    }
}
