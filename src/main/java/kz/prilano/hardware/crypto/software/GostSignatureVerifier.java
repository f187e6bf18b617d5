package kz.prilano.hardware.crypto.software;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.crypto.params.ECDomainParameters;
import kz.prilano.hardware.crypto.software.param.ECElipticCurveParametr;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;

/**
 * {@code SignatureVerifier} that performs software signature verification of GOST signed hash data.
 */
public class GostSignatureVerifier extends SignatureVerifier {

	/**
	 * Variant of {@link #verify(byte[], byte[], byte[]) verify} method that tries the signature
	 * in several byte layouts: as given, byte-inverted, with reversed parts and with swapped parts.
	 *
	 * @param publicKey GOST public key
	 * @param hash hash data that was signed
	 * @param sign GOST signature of the hash data
	 * @return {@code true} if signature is valid, {@code false} otherwise
	 * @throws JCEHardwareException in case of signature verification error
	 */
	private boolean verifyVariants(byte[] publicKey, byte[] hash, byte[] sign) {
        boolean result = verifyGost(publicKey,hash,sign);
        if (result) return result;       	
        
    	byte[] sign2 = UtilCM.inverseCopyByte(sign, 0, sign.length);
    	result = verifyGost(publicKey,hash,sign2);
        if (result) return result;
        
    	byte[] sign3 = UtilCM.reverseParts(sign, 0);
    	result = verifyGost(publicKey,hash,sign3);
        if (result) return result;
        
    	byte[] sign4 = UtilCM.swapParts(sign, 0);
    	result = verifyGost(publicKey,hash,sign4);
    	return result;
	}	

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The signature is also tried in several alternative byte layouts.
	 */
	@Override
	public boolean verify(byte[] publicKey, byte[] hash, byte[] sign) {
        return verifyVariants(publicKey,hash,sign);
	}

	/**
	 * Performs signature verification for specified GOST signed hash data.
	 *
	 * @param publicKey public key of the signer
	 * @param hash hash of the signed data
	 * @param sign signature
	 * @return {@code true} if signature is valid, {@code false} otherwise
	 * @throws JCEHardwareException in case of signature verification exception 
	 */
	private boolean verifyGost(byte[] publicKey, byte[] hash, byte[] sign) {
		boolean ret = false;
		
		try {
		
			byte[] px = UtilCM.copyByte(publicKey, 0, publicKey.length/2);
			byte[] py = UtilCM.copyByte(publicKey, publicKey.length/2, publicKey.length/2);
			
			byte[] rBytes = UtilCM.copyByte(sign, 0, sign.length/2);
			byte[] sBytes = UtilCM.copyByte(sign, sign.length/2, sign.length/2);
	        
			BigInteger	mod_p = new BigInteger(1,ECElipticCurveParametr.param_a_p);
	        ECCurve.Fp curve =new ECCurve.Fp(
	        		mod_p,	//p
	        		new BigInteger(1,ECElipticCurveParametr.param_a_a),	//a
	        		new BigInteger(1,ECElipticCurveParametr.param_a_b));	//b
	        
			ECDomainParameters params=new ECDomainParameters(
		    		curve,
		    		new ECPoint.Fp(
		    				curve, 
		    				new ECFieldElement.Fp(mod_p,new BigInteger(1,ECElipticCurveParametr.param_a_x)), //x
		    				new ECFieldElement.Fp(mod_p,new BigInteger(1,ECElipticCurveParametr.param_a_y))), //y
		    		new BigInteger(1,ECElipticCurveParametr.param_a_q) //q
		    		);

		    ECPublicKeyParameters pubKey = new ECPublicKeyParameters(
		    		new ECPoint.Fp(
		    				curve, 
		    				new ECFieldElement.Fp(mod_p,new BigInteger(1,px)), //x
		    				new ECFieldElement.Fp(mod_p,new BigInteger(1,py))),
		    				params);

	        BigInteger r = new BigInteger(1,rBytes);
	        BigInteger s = new BigInteger(1,sBytes);
	        BigInteger e =new BigInteger(1,hash);

	
	        BigInteger 					n=pubKey.getParameters().getN();
	        if (r.compareTo(ECConstants.ONE) <0 || r.compareTo(n)>=0) 
	        {
	            return false;
	        }
	        if (s.compareTo(ECConstants.ONE) <0 || s.compareTo(n)>=0) 
	        {
	            return false;
	        }
	        BigInteger				v =e.modInverse(n);
	        BigInteger				z1 =s.multiply(v).mod(n);
	        BigInteger				z2 =(n.subtract(r)).multiply(v).mod(n);
	        ECPoint					G =pubKey.getParameters().getG();  // P
	        ECPoint					Q =pubKey.getQ();   // Q
	        ECPoint					point =ECAlgorithms.sumOfTwoMultiplies(G, z1, Q, z2);
	        BigInteger 				R =point.getX().toBigInteger().mod(n);
	        if(R.equals(r)){
	        	ret = true;
	        }else{
	        	ret = false;
	        }

			
		} catch (Exception e) {
			throw new JCEHardwareException("Error on GOST signature verifying: " + e.getMessage());
		}
		
        return ret;
	}
	
}
