package kz.prilano.hardware.crypto.software;

public abstract class SignatureVerifier {

	/**
	 * Returns a new <code>SignatureVerifier</code> object for specified algorithm.
	 * 
	 * @param algorithm algorithm name, <i>gost</i> or <i>rsa</i> 
	 * @return {@code SignatureVerifier} object
	 * @throws  IllegalArgumentException
	 *              in case of unsupported algorithm
	 */
	public static SignatureVerifier getInstance(String algorithm) {
		
		if (algorithm.equals("gost")) {
			return new GostSignatureVerifier();
		} else if (algorithm.equals("rsa")) {
			return new RsaSignatureVerifier();
		}
		
		throw new IllegalArgumentException("Unknown algorithm: " + algorithm);
	}
	
	/**
	 * Performs signature verification for specified signed hash data.
	 *
	 * @param publicKey public key of the signer
	 * @param hash hash of the signed data
	 * @param sign signature
	 * @return {@code true} if signature is valid, {@code false} otherwise
	 * @throws JCEHardwareException in case of signature verification exception 
	 */
	public abstract boolean verify(byte[] publicKey, byte[] hash, byte[] sign);
	
}
