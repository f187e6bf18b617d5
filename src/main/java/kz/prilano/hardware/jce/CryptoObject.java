/*
 * Abstract base for hardware token crypto objects. Static factories pick a concrete token
 * implementation by device and algorithm name, and record devName and algName on it.
 * getInstance(Map) and getInstance(String) also call init with PC/SC or PKCS11 parameters. The
 * shared instance methods build PKCS#10 requests, SubjectPublicKeyInfo structures, signatures and
 * time-stamp requests in ASN.1. They hash or encode the data in software and hand only the raw
 * signing step to the subclass's signature method. The names set by the factories are later read
 * by generateTimestampRequest and verify.
 */
package kz.prilano.hardware.jce;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessable;
import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;
import kz.prilano.hardware.crypto.pcsc.PcscHelper;
import kz.prilano.hardware.crypto.pcsc.jacarta.aladdin.AladdinJaCartaHelper;
import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;
import kz.prilano.hardware.crypto.pcsc.javatoken.gamma.GammaJavaTokenGammaObject;
import kz.prilano.hardware.crypto.pcsc.kztoken.KzTokenGammaObject;
import kz.prilano.hardware.crypto.pkcs11.PKCS11Helper;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.crypto.software.tsp.TimeStampUtilities;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.jce.param.PKCS11Param;
import kz.prilano.hardware.jce.param.PcscParam;
import org.bouncycastle.tsp.TSPAlgorithms;
import kz.prilano.hardware.util.UtilCM;

public abstract class CryptoObject {

    /**
     * Device names that the factories compare with the values of PcscGammaObject.devices,
     * PKCS11Helper.devices and the DeviceParameter device names, so they must match those strings
     * exactly.
     */
    public static final String JACARTA            = "JaCarta";
    public static final String ALADDIN_JACARTA    = "AladdinJaCarta";
    public static final String GAMMA_JACARTA      = "GammaJaCarta";
    public static final String GAMMA_JAVA_TOKEN   = "JavaToken";
    public static final String RU_TOKEN           = "RuToken";
    public static final String KZ_TOKEN           = "KzToken";
    public static final String SAFENET_TOKEN      = "SafeNetToken";
    public static final String JACARTA_TOKEN      = "JaCartaToken";

    /**
     * Algorithm names; the factories accept only GOST and RSA, so GOSTR falls into the
     * unknown-algorithm branch of every getInstance overload.
     */
    public static final String GOST               = "gost";
    public static final String GOSTR              = "gostr";
    public static final String RSA                = "rsa";

    private final int DEFAULT_BUF_SIZE = 32*1024   ;

    /**
     * Set by the factories after the concrete object is created; algName selects the time-stamp
     * hash and the software verifier.
     */
    protected String devName;
    protected String algName;
    /**
     * Created on the first verify call and reused afterward.
     */
    private SignatureVerifier signatureVerifier = null;


    /**
     * Creates a crypto object for the reader and algorithm given in the parameters.
     * Without a reader name the first available device for the algorithm is used.
     *
     * @param params - map with "reader" and "algorithm" entries
     * @return - new initialized instance of CryptoObject
     * @exception JCEHardwareException - if the algorithm is unknown or no matching device is found
     */
    public static CryptoObject getInstance(Map params){

        CryptoObject result = null;
        String readerName = (String) params.get("reader");
        String algName = (String) params.get("algorithm");

        // The algorithm entry must be present: a null value fails here with NullPointerException
        // before any device lookup.
        if(algName.equals(CryptoObject.GOST) || algName.equals(CryptoObject.RSA))  	{
        	/* supported algorithm */
        } else {
            throw new JCEHardwareException("Unknown algorithm: " + algName);
        }

        // A blank or missing reader name falls back to choosing the first device for the algorithm
        // by fixed priority.
        if(readerName == null || readerName.trim().length() == 0){
            return CryptoObject.getInstance(algName);
        } else {
            /* Look up the configured device attached to the requested reader */
            List<DeviceParameter> devices = DeviceList.listOfDevices("");
            // Only the first device on the requested reader is considered. The break after it
            // means a second device on the same reader is never tried, and a device that cannot
            // serve the algorithm throws instead of letting the search continue.
            for(DeviceParameter device : devices){
                if(device.getReaderName().equals(readerName)) {
                	if(algName.equals(CryptoObject.GOST) && device.isGost() && device.getGostDeviceName() != null) {
                		result = getInstance(device.getGostDeviceName(), algName);
                        // GOST objects are initialized by transport: PC/SC ones need only the
                        // reader, while PKCS11 ones also need the library for this algorithm and
                        // the algorithm name.
                        if(PcscHelper.isPcscGammaObject(result)){
                            result.init(new PcscParam(readerName));
                        } else if(PKCS11Helper.isPKCS11Object(result)){
                            result.init(new PKCS11Param(readerName, device.getLibraryName(algName), algName));
                        } else {
                            throw new JCEHardwareException("Unknown crypto object: " + result.getClass().getName());
                        }
                		
                	} else if (algName.equals(CryptoObject.RSA) && device.isRsa() && device.getRsaDeviceName() != null) {
                		result = getInstance(device.getRsaDeviceName(), algName);
                        // RSA objects get PKCS11 parameters without a type check and without the
                        // algorithm name.
                        result.init(new PKCS11Param(readerName, device.getLibraryName(algName)));
                	} else {
                        throw new JCEHardwareException("Cannot create instance of object");
                    }
                	break;
                }
            }
            // Reached when no listed device has the requested reader name.
            if(result == null){
                throw new JCEHardwareException("Device with algorithm '" + algName + "' was not found");
            }
        }
        return result;
    }

    
    
    /**
     * Maps a device name to its concrete implementation without calling init, so the caller must
     * initialize the result. A null or unrecognized device name, or an algorithm other than GOST
     * or RSA, raises IllegalArgumentException. Example: ("KzToken", "gost") yields a
     * KzTokenGammaObject, while ("KzToken", "rsa") yields the generic PKCS11 object.
     */
    public static CryptoObject getInstance(String devName, String algName){
        CryptoObject result = null;
        if(algName.equals(CryptoObject.GOST)){
            if(devName != null && devName.equals(CryptoObject.GAMMA_JACARTA)) {
                result = new GammaJaCartaGammaObject();
            } else if(devName != null && devName.equals(CryptoObject.GAMMA_JAVA_TOKEN)){
                result = new GammaJavaTokenGammaObject();
            } else if(devName != null && devName.equals(CryptoObject.ALADDIN_JACARTA)){
                result = AladdinJaCartaHelper.createAladdinJaCartaGammaObject();
            } else if(devName != null && devName.equals(CryptoObject.RU_TOKEN)){
                result = PKCS11Helper.createPKCS11GammaObject();
            } else if(devName != null && devName.equals(CryptoObject.KZ_TOKEN)){
                result = new KzTokenGammaObject();
            } else if(devName != null && devName.equals(CryptoObject.SAFENET_TOKEN)){
                result = PKCS11Helper.createSafeNetGostObject();
            } else if(devName != null && devName.equals(CryptoObject.JACARTA_TOKEN)){
                result = PKCS11Helper.createJaCartaGostObject();                
            } else {
                throw new IllegalArgumentException("Wrong device name \"" + devName + "\" for algorithm \"" + algName + "\"");
            }
         
        } else if(algName.equals(CryptoObject.RSA)){
        	
        	
            // Every supported RSA device gets the same generic PKCS11 object; only the devName
            // recorded below tells them apart, and the library comes from the caller's init
            // parameters.
            if(devName != null && devName.equals(CryptoObject.JACARTA)){
                result = PKCS11Helper.createPKCS11GammaObject();               
            } else if(devName != null && devName.equals(CryptoObject.GAMMA_JAVA_TOKEN)){
                result = PKCS11Helper.createPKCS11GammaObject();
            } else if(devName != null && devName.equals(CryptoObject.RU_TOKEN)){
                result = PKCS11Helper.createPKCS11GammaObject();
            } else if(devName != null && devName.equals(CryptoObject.KZ_TOKEN)){
                result = PKCS11Helper.createPKCS11GammaObject();
            } else {
                throw new IllegalArgumentException("Wrong device name \"" + devName + "\" for algorithm \"" + algName + "\"");
            }   
        } else {
            throw new IllegalArgumentException("Wrong device name \"" + devName + "\" for algorithm \"" + algName + "\"");
        }
        // The names are stored before returning, so an init called afterward by getInstance(Map)
        // can already read them.
        result.devName = devName;
        result.algName = algName;
        return result;
    }

    /**
     * Creates a crypto object for the first available device supporting the algorithm.
     * Throws an exception if no suitable device is found.
     *
     * @return - initialized CryptoObject
     * @see CryptoObject
     */
    public static CryptoObject getInstance(String algName){
        CryptoObject result = null;
        String devName = null;
        String readerName = null;
        
        if(algName.equals(CryptoObject.GOST)){
            // Keys are reader names and values are device names, as the reader lookup below uses
            // them.
            Map<String, String> devices = PcscGammaObject.devices();
            // Devices are tried in fixed priority order, so with several tokens plugged in, the
            // earliest type in this chain wins regardless of reader.
            if (devices.containsValue(CryptoObject.GAMMA_JACARTA)){
                result = new GammaJaCartaGammaObject();
                devName = CryptoObject.GAMMA_JACARTA;
            } else if(devices.containsValue(CryptoObject.GAMMA_JAVA_TOKEN)) {
                result = new GammaJavaTokenGammaObject();
                devName = CryptoObject.GAMMA_JAVA_TOKEN;
            } else if(devices.containsValue(CryptoObject.ALADDIN_JACARTA)){
                result = AladdinJaCartaHelper.createAladdinJaCartaGammaObject();
                devName = CryptoObject.ALADDIN_JACARTA;
            } else if(devices.containsValue(CryptoObject.RU_TOKEN)){
                result = PKCS11Helper.createPKCS11GammaObject();
                devName = CryptoObject.RU_TOKEN;
            } else if(devices.containsValue(CryptoObject.KZ_TOKEN)){
                result = new KzTokenGammaObject();
                devName = CryptoObject.KZ_TOKEN;
            } else if(devices.containsValue(CryptoObject.SAFENET_TOKEN)){
                result = PKCS11Helper.createSafeNetGostObject();
                devName = CryptoObject.SAFENET_TOKEN;
            } else if(devices.containsValue(CryptoObject.JACARTA_TOKEN)){
                result = PKCS11Helper.createJaCartaGostObject();
                devName = CryptoObject.JACARTA_TOKEN;
            }   else  {
                throw new IllegalArgumentException("Device not found");
            }
            
            /* Find the reader the selected device is attached to */
            for (Map.Entry<String, String> e : devices.entrySet())  {
                // When the same device type sits on more than one reader, the map's iteration
                // order decides which reader is used.
                if(e.getValue().equals(devName)){
                    readerName = e.getKey();
                    break;
                }
            }   
            
            if(result != null){
                /* PC/SC objects take the reader only; PKCS11 objects also need the library name */
                if(!PKCS11Helper.isPKCS11Object(result)) {
                    result.init(new PcscParam(readerName));
                } else {
                	// The library comes from a second priority scan over the device map, and
                	// devName may be overwritten by it. Example: with {"Reader A": "KzToken",
                	// "Reader B": "RuToken"} the first scan picks RuToken on Reader B, and if that
                	// object is PKCS11 this scan finds RuToken first again and gives its GOST
                	// library.
                	String pkcs11Name = null;
                    if(devices.containsValue(CryptoObject.RU_TOKEN)){
                        devName = CryptoObject.RU_TOKEN;
                        pkcs11Name = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
                    } else if(devices.containsValue(CryptoObject.KZ_TOKEN)){
                        devName = CryptoObject.KZ_TOKEN;
                        pkcs11Name = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
                    } else if(devices.containsValue(CryptoObject.SAFENET_TOKEN)){
                        devName = CryptoObject.SAFENET_TOKEN;
                        pkcs11Name = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
                    } else if(devices.containsValue(CryptoObject.JACARTA_TOKEN)){
                        devName = CryptoObject.JACARTA_TOKEN;
                        pkcs11Name = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
                    } else  {
                        throw new IllegalArgumentException("Device not found");
                    }
                	
                    // PKCS11 GOST objects get the algorithm name in their parameters, unlike the
                    // RSA path below.
                    result.init(new PKCS11Param(readerName, pkcs11Name, algName));   
                }
            }         		
        	
            
        } else if (algName.equals(CryptoObject.RSA)){
            String pkcs11Name = null;
            // The RSA priority uses PKCS11Helper's device map, and each device type fixes its
            // library name.
            Map<String, String> devices = PKCS11Helper.devices();
            if(devices.containsValue(CryptoObject.JACARTA)){
                devName = CryptoObject.JACARTA;
                pkcs11Name = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            } else if(devices.containsValue(CryptoObject.GAMMA_JAVA_TOKEN)) {
                devName = CryptoObject.GAMMA_JAVA_TOKEN;
                pkcs11Name = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            } else if(devices.containsValue(CryptoObject.RU_TOKEN)){
                devName = CryptoObject.RU_TOKEN;
                pkcs11Name = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            } else if(devices.containsValue(CryptoObject.KZ_TOKEN)){
                devName = CryptoObject.KZ_TOKEN;
                pkcs11Name = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            } else  {
                throw new IllegalArgumentException("Device not found");
            }
            // One generic PKCS11 object serves every RSA device and is created only after a device
            // was found.
            result = PKCS11Helper.createPKCS11GammaObject();
            
            for (Map.Entry<String, String> e : devices.entrySet())  {
                if(e.getValue().equals(devName)){
                    readerName = e.getKey();
                    break;
                }
            }                     
            if(result != null)
            	result.init(new PKCS11Param(readerName, pkcs11Name));
        } else {
            throw new IllegalArgumentException("Unknown algorithm: " + algName);
        }
        // On this path init runs before the names are assigned, so during init the object does not
        // yet have devName and algName from this call.
        result.devName = devName;
        result.algName = algName;
        return result;
    }

    /**
     * Chooses the public key and signature OIDs from the private key's numeric type and passes
     * them, together with this object, to Pkcs10RequestCreator. Both GOST parameter sets share one
     * signature OID and differ only in the public key OID. Every RSA key size maps to
     * rsaEncryption with SHA-1. Any other type raises JCEHardwareException naming the numeric id.
     */
    public byte[] generatePKCS10 (X509Name subject, JCEPrivateKey priv, JCEPublicKey pub,
                                     ASN1Set attributes) throws NoSuchAlgorithmException {

        String publicKeyOid = null, signatureOid = null;

        switch (priv.getAlgId()) {
            case CryptoParam.TYPE_GOST_PARAM_A:
                publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
                signatureOid = GammaObjectIndentifiers.gost34310.getId();
                break;
            case CryptoParam.TYPE_GOST_PARAM_A_EX:
                publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId();
                signatureOid = GammaObjectIndentifiers.gost34310.getId();
                break;
            case CryptoParam.TYPE_RSA_KEY_1024:
            case CryptoParam.TYPE_RSA_KEY_1536:
            case CryptoParam.TYPE_RSA_KEY_2048:
            case CryptoParam.TYPE_RSA_KEY_EX_1024:
            case CryptoParam.TYPE_RSA_KEY_EX_1536:
            case CryptoParam.TYPE_RSA_KEY_EX_2048:
                publicKeyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
                signatureOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
                break;
            default:
                String message = String.format("Unknown algorithm: %d", priv.getAlgId());
                throw new JCEHardwareException(message);
        }

        Pkcs10RequestCreator pkcs10RequestCreator =
                new Pkcs10RequestCreator(subject, priv, pub, attributes,this, publicKeyOid,signatureOid);

        return pkcs10RequestCreator.createPkcs10();
    }

    /**
     * Wraps the raw public key bytes from the token into an X.509 SubjectPublicKeyInfo. The OID
     * comes from the private key's numeric type and defaults to the GOST A set; the byte layout
     * comes from its algorithm string. GOST keys are reordered and prefixed with a fixed header.
     * RSA keys are DER-encoded as a SEQUENCE of modulus and a fixed exponent. Any other algorithm
     * keeps its bytes unchanged. The AlgorithmIdentifier parameters are always NULL.
     */
    public SubjectPublicKeyInfo generateSubjectPublicKeyInfo (JCEPrivateKey priv, JCEPublicKey pub){
        // header prepended to the GOST public key
        byte[] pkeyArr = new byte[] {0x06, 0x02, 0x00, 0x00, 0x3a, (byte) 0xaa, 0x00, 0x00, 0x00, 0x45,
            0x43, 0x31, 0x00, 0x02, 0x00, 0x00};

        byte[] rsaK = {0x01, 0x00, 0x01};

        String publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
        if (priv.getAlgId() == CryptoParam.TYPE_GOST_PARAM_A)
            publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
        else if (priv.getAlgId() == CryptoParam.TYPE_GOST_PARAM_A_EX) {
            publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId();
            // The EX parameter set differs from the default header only in bytes 4 and 5.
            pkeyArr[4] = 0x45;
            pkeyArr[5] = (byte) 0xa0;
        } else if (priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_1024 || priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_EX_1024) {
            publicKeyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        } else if (priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_1536 || priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_EX_1536) {
            publicKeyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        } else if (priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_2048 || priv.getAlgId() == CryptoParam.TYPE_RSA_KEY_EX_2048) {
            publicKeyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        }

        byte[] publicKey = pub.getpKey();

        if(priv.getAlgorithm().equals("ECGOST3410")) {
            // The key bytes are rearranged by UtilCM.reverseParts before the header is put in
            // front of them.
            publicKey = UtilCM.reverseParts(publicKey, 0);
            publicKey = UtilCM.concat(pkeyArr, publicKey);
        } else if (priv.getAlgorithm().equals("RSA")) {
            ASN1EncodableVector seq1 = new ASN1EncodableVector();
            // The token supplies only the modulus bytes; the exponent is the fixed rsaK value for
            // every key.
            DERInteger modulus = new DERInteger(publicKey);
            DERInteger exponent = new DERInteger(rsaK);
            seq1.add(modulus);
            seq1.add(exponent);
            DERSequence seq = new DERSequence(seq1);
            publicKey = seq.getDEREncoded();
        }

        return new SubjectPublicKeyInfo
                (new AlgorithmIdentifier(new DERObjectIdentifier(publicKeyOid), new DERNull()), publicKey);
    }

    /**
     * Hashes data in software, has the token sign the result through the subclass's signature
     * method, and returns a map holding an "algorithmIdentifier" AlgorithmIdentifier and the
     * "signature" as a DERBitString. For GOST keys the hash bytes are reversed before signing and
     * the signature is reordered by reverseParts afterward. For RSA keys the signature is
     * byte-inverted only when invert is true.
     */
    public Map generateSignature(byte[] data, JCEPrivateKey priv, boolean invert) throws NoSuchAlgorithmException {
        byte[] signData = null;
        if (priv.getAlgorithm().equals("ECGOST3410")) {
            // GOST 34.11 output is 32 bytes, so the buffer matches what doFinal writes.
            signData = new byte[32];
            GOST3411Digest d = new GOST3411Digest();
            d.update(data, 0, data.length);
            d.doFinal(signData, 0);
            // The hash reaches the token in reversed byte order.
            signData = UtilCM.inverseCopyByte(signData, 0, signData.length);
        } else if (priv.getAlgorithm().equals("RSA")) {
            MessageDigest dig = MessageDigest.getInstance("SHA1");
            dig.reset();

            signData = dig.digest(data);
            // RSA keys sign a DER DigestInfo rather than the bare 20-byte hash: a SEQUENCE of the
            // SHA-1 AlgorithmIdentifier with NULL parameters and the hash as an OCTET STRING.
            ASN1EncodableVector seq2 = new ASN1EncodableVector();
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull());
            seq2.add(algId);
            seq2.add(new DEROctetString(signData));
            DERSequence seq = new DERSequence(seq2);
            signData = seq.getDEREncoded();

        }
        signData = signature(priv, signData);

        // Starts as the GOST signature OID; only RSA keys switch it to sha1WithRSAEncryption.
        String signatureOid = GammaObjectIndentifiers.gost34310.getId();
        if (priv.getAlgorithm().equals("ECGOST3410")) {
            signData = UtilCM.reverseParts(signData, 0);
            signatureOid = GammaObjectIndentifiers.gost34310.getId();
        } else if (priv.getAlgorithm().equals("RSA")) {
            // invert lets the caller flip the byte order of the RSA output, while GOST output is
            // reordered unconditionally.
            if (invert) {
                signData = UtilCM.inverseByte(signData);
            }
            signatureOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
        }

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("algorithmIdentifier", new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid), new DERNull()));
        resultMap.put("signature", new DERBitString(signData));
        return resultMap;
    }

    /**
     * Builds a time-stamp request for the signed content through TimeStampUtilities, choosing the
     * TSP hash from this object's algName. RSA uses SHA-1; every other name, GOST included, uses
     * GOST 34.11. digestOid is passed through unchanged.
     */
    public byte[] generateTimestampRequest(CMSProcessable signedContent, String digestOid)
            throws IOException, NoSuchAlgorithmException {
        String tspAlgorithm = null;
        if(getAlgName().equals(CryptoObject.RSA)){
            tspAlgorithm = TSPAlgorithms.SHA1;
        } else {
            tspAlgorithm = TSPAlgorithms.GOST3411;
        }
        TimeStampUtilities timestampUtilities = new TimeStampUtilities();
        return timestampUtilities.generateTimestampRequest(signedContent, digestOid, tspAlgorithm);
    }

    public String getDevName() {
    	return this.devName;
    }

    public String getAlgName() {
        return this.algName;
    }

    /**
     * Token-specific operations. The init-calling factories call init once with a PcscParam or
     * PKCS11Param before returning the object.
     */
    public abstract void init(CryptoParam engineParam);
    public abstract JCEKeyPair createKey(int alg, String label, String password);
    public abstract byte[] signature(JCEPrivateKey privateKey, byte[] toBeSigned);
    public abstract Enumeration<JCEKeyPair> getKeyList(String s);
    public abstract void setCertificate(byte[] certBlob, JCEPrivateKey jcePrivateKey);
    /**
     * Software verification with a verifier chosen from algName on first use; because it is
     * cached, later changes to algName do not change it.
     */
    public boolean verify(byte[] publicKey, byte[] signature, byte[] toBeverify) {
    	if(signatureVerifier == null){
            signatureVerifier = SignatureVerifier.getInstance(algName);
    	}
        return signatureVerifier.verify(publicKey, signature, toBeverify);
    }
    public abstract void deleteKey(String keyId, String password);
    public abstract boolean checkPassword(String password) ;
    public abstract void changePassword(String oldPass, String newPassword);
    public abstract boolean checkLicense();
    public abstract int getFreeMemorySize();
    public abstract String getSerialNumber();
    public abstract byte[] makeDH(JCEPrivateKey privateKey, byte[] randomBytes, byte[] iv);
   

}
