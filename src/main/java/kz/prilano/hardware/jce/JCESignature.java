/*
 * Hashes data fed through the update methods and signs the digest with a private key through
 * CryptoObject. The digest is picked once, in the constructor, from cryptoObject.algName: "gost"
 * uses JCEMessageDigest and "rsa" uses SHA-1. sign() finishes the digest and adapts it to the
 * algorithm before CryptoObject signs it. The key comes from the constructor or from initSign, and
 * must be set before sign is called.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.crypto.pcsc.exception.PcscException;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;

public class JCESignature {

	private MessageDigest messageDigest;
	private CryptoObject cryptoObject;
	private JCEPrivateKey privateKey;
	
	public JCESignature(CryptoObject cryptoObject, JCEPrivateKey privateKey){
		this.cryptoObject = cryptoObject;
		this.privateKey = privateKey;
		
		if(cryptoObject.algName.equals("gost")) {
			messageDigest = JCEMessageDigest.getInstance("");
			messageDigest.reset();
		} else if (cryptoObject.algName.equals("rsa")) {
			try {
				messageDigest = MessageDigest.getInstance("SHA1");
				messageDigest.reset();
			} catch (NoSuchAlgorithmException e) {
				throw new JCEHardwareException(e);
			}
		}
	}
	
	public JCESignature(CryptoObject cryptoObject){
		// the key comes later, through initSign
		this(cryptoObject, null);
	}
	public void update(byte[] b, int off, int len){
		messageDigest.update(b, off, len);
	}
	public void update(byte b){
		messageDigest.update(b);
	}
	public void initSign(JCEPrivateKey key){
		privateKey = key;
	}
	public void update(byte[] bytes) {
		messageDigest.update(bytes, 0, bytes.length);
	}
	public byte[] sign() throws PcscException {
		byte [] ret = null;
		// digest() also resets the MessageDigest, so further updates start a new message.
		byte [] hash = messageDigest.digest();
		if(cryptoObject.algName.equals("gost")) {
			// The GOST hash is passed to the card in reversed byte order, and the parts of the
			// returned signature are reordered with reverseParts.
			ret = cryptoObject.signature(privateKey, UtilCM.inverseCopyByte(hash, 0, hash.length));
			ret = UtilCM.reverseParts(ret, 0);
		} else if (cryptoObject.algName.equals("rsa")) {
			// Wraps the SHA-1 hash in a DigestInfo-shaped SEQUENCE of an AlgorithmIdentifier (NULL
			// parameters) and an OCTET STRING, and signs its DER encoding.
			ASN1EncodableVector seq2 = new ASN1EncodableVector();
			seq2.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()));
			seq2.add(new DEROctetString(hash));
			hash = new DERSequence(seq2).getDEREncoded();
			ret = cryptoObject.signature(privateKey, hash);
		}
		return ret;
	}
	
	public MessageDigest getMessageDigest(){
		return messageDigest;
	}
}
