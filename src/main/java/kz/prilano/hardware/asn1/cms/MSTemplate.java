/*
 * Builds an ASN.1 attribute that carries a name as a BMPString. getBmpString narrows the name to
 * Cp1251 and encodes it with Java's "Unicode" charset. It then drops the leading byte-order mark
 * and, after a little-endian mark, swaps byte pairs. getASN1Template puts the DER encoding of that
 * string into an extension and wraps it in SEQUENCE and SET layers.
 */
package kz.prilano.hardware.asn1.cms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;

public class MSTemplate {
	public static DERBMPString getBmpString (String name)
			throws UnsupportedEncodingException {

	  	// The name is limited to Cp1251: characters outside it become '?'.
	  	String templateInCp1251 = new String(name.getBytes("Cp1251"), "Cp1251");
	  	
    	byte[] tmpBytes = null;
    	// Java's "Unicode" charset writes a two-byte byte-order mark first, so for "A" the array
    	// is FE FF 00 41.
    	byte[] bytesInUnicode = templateInCp1251.getBytes("Unicode");
    	byte[] pureBytesInUnicode = null;
    	byte byte1 = (byte) 0xFE;
    	byte byte2 = (byte) 0xFF;
    	
    	// The mark is stripped in either byte order, so FE FF 00 41 leaves 00 41; with no mark the
    	// array is used unchanged.
    	if (bytesInUnicode[0] == byte1 && bytesInUnicode[1] == byte2) {
    		pureBytesInUnicode = new byte[bytesInUnicode.length - 2];
    		System.arraycopy(bytesInUnicode, 2, pureBytesInUnicode, 0, bytesInUnicode.length-2);
    	} else
    		if (bytesInUnicode[1] == byte1 && bytesInUnicode[0] == byte2) {
    			pureBytesInUnicode = new byte[bytesInUnicode.length - 2];
    			System.arraycopy(bytesInUnicode, 2, pureBytesInUnicode, 0, bytesInUnicode.length-2);  			
    	} else {
    		pureBytesInUnicode = bytesInUnicode;
    	}
    	
    	// A little-endian byte-order mark makes every byte pair swap, e.g. 41 00 becomes 00 41;
    	// otherwise the bytes, big-endian as the BMPString wants them, are copied as they are.
    	if (bytesInUnicode[1] == byte1 && bytesInUnicode[0] == byte2) {
    		tmpBytes = new byte[pureBytesInUnicode.length];
    	  	for (int i=0; i<pureBytesInUnicode.length; i+=2) {
    	  		tmpBytes[i+1] = pureBytesInUnicode[i];
    	  		tmpBytes[i] = pureBytesInUnicode[i+1];
    	  	}
    	} else {
    		tmpBytes = new byte[pureBytesInUnicode.length];
    		System.arraycopy(pureBytesInUnicode, 0, tmpBytes, 0, pureBytesInUnicode.length);
    	}    	
        return new DERBMPString(tmpBytes);
    }
	
	/**
	 * The result is SET { SEQUENCE { MS_CERT_EXTENSIONS_OBJID, SET { SEQUENCE { SEQUENCE {
	 * MS_ENROLL_CERTTYPE_EXTENSION, TRUE, OCTET STRING } } } } }: one attribute whose single value
	 * lists one extension.
	 */
	public static ASN1Set getASN1Template(String name)  throws IOException {
		DERBMPString str = getBmpString(name);
		// The octet string holds the whole DER encoding of the BMPString, tag and length included,
		// not only its characters.
		ASN1OctetString ASNocts = new BERConstructedOctetString(str.getEncoded());
		// Sits between the identifier and the octet string, in the place of an extension's
		// critical flag.
		DERBoolean ASNtrue = new DERBoolean(true);
		ASN1EncodableVector vectTemp = new ASN1EncodableVector();
		vectTemp.add(PKCSObjectIdentifiers.MS_ENROLL_CERTTYPE_EXTENSION);
		vectTemp.add(ASNtrue);
		vectTemp.add(ASNocts);
		DERSequence seqTemplate = new DERSequence(vectTemp);
		ASN1EncodableVector vecSeqTemplate = new ASN1EncodableVector();
		vecSeqTemplate.add(seqTemplate);
		DERSequence seqvecSeqTemplate = new DERSequence(vecSeqTemplate);
		DERSet setSeqTemplate = new DERSet(seqvecSeqTemplate);
		ASN1EncodableVector vect1 = new ASN1EncodableVector();
		vect1.add(PKCSObjectIdentifiers.MS_CERT_EXTENSIONS_OBJID);
		vect1.add(setSeqTemplate);
		DERSequence extensionsAttribute = new DERSequence(vect1);
		return new DERSet(extensionsAttribute);
	}
}
