package kz.prilano.hardware.applet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import kz.prilano.hardware.asn1.cms.MSTemplate;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.cms.Pkcs7Data;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import kz.prilano.hardware.core.archive.GzipArchiver;
import kz.prilano.hardware.core.file.FileHelper;
import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.RuntimeCryptoException;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.software.ocsp.OCSPUtilities;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.jce.Pkcs10Parser;
import kz.prilano.hardware.jce.Pkcs10RequestCreator;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.util.CertificateFieldsResolver;
import kz.prilano.hardware.util.DateUtils;
import kz.prilano.hardware.util.UtilCM;
import org.bouncycastle.util.encoders.Base64;
import kz.prilano.hardware.vista.VistaMessage;
import kz.prilano.hardware.x509.X509CertificateDataExtractor;
import kz.prilano.hardware.x509.X509InstanceGetter;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

/**
 * Аплет, предоставляющий обертки к некоторым JCE методам для работы со смарт-картами.
 */
public class CryptoApplet extends JApplet {
    public static String COLUMN_SEPARATOR = "|col|";
    public static String IN_COLUMN_SEPARATOR = "\\|col\\|";
    public static String ROW_SEPARATOR = "|row|";
    public static String IN_ROW_SEPARATOR = "\\|row\\|";
    protected String lastError = "";
    protected static final String NULL_AS_STRING = "null";
    public static final int FILE_PATH = 0;
    public static final int STRING = 1;
    protected DateFormat sdfShort = new SimpleDateFormat("dd/MM/yyyy");
    protected DateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
    protected FileHelper fileHelper = new FileHelper();

    /**
     * Выводит в консоль реализацию, версию и разработчика, взятые из MANIFEST.MF
     */
    public void init() {
        super.init();

        System.out.println("CryptoApplet loading...");
        try {
            System.out.println("CryptoApplet. Implementation-Title: " 
               + CryptoApplet.class.getPackage().getImplementationTitle());
            System.out.println("CryptoApplet. Implementation-Version: " 
               + CryptoApplet.class.getPackage().getImplementationVersion());
            System.out.println("CryptoApplet. Implementation-Vendor: " 
               + CryptoApplet.class.getPackage().getImplementationVendor());
        } catch(Throwable t) {
            System.out.println("CryptoApplet. Implementation-Title: unknown");
            System.out.println("CryptoApplet. Implementation-Version: unknown");
            System.out.println("CryptoApplet. Implementation-Vendor: unknown");
        }
        sdfShort.setTimeZone(new SimpleTimeZone(0, "Z"));
        sdfFull.setTimeZone(new SimpleTimeZone(0, "Z"));
        System.out.println("CryptoApplet loaded");
    }

    public void destroy() {
        System.out.println("CryptoApplet unloading...");
        System.out.println("CryptoApplet unloaded");
        super.destroy();
    }

    /**
     * Возвращает последнюю ошибку, случившуюся в аплете. 
     *
     * @return последняя ошибка, случившаяся в аплете.
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Позволяет получить список считывателей.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @return список считывателей, разделенных через COLUMN_SEPARATOR
     */
    public String getReaders() {
        String readers;

        try {
            lastError = "";
            final List<DeviceParameter> deviceList = AccessController.doPrivileged(
                    new PrivilegedAction<List<DeviceParameter>>() {
                        public List<DeviceParameter> run() {
                            try {
                                return DeviceList.listOfDevices("");
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
            );
            StringBuilder stringBuilder = new StringBuilder();
            
            for (DeviceParameter deviceParameter : deviceList) {
                stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
            }
            readers = stringBuilder.toString();
        } catch(Throwable e) {
            lastError = "Cannot obtain readers. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            readers = null;
        }
        return readers;
    }

    /**
     * Позволяет получить список устройств. Для каждого считывателя возвращается отдельная строка
     * на каждый поддерживаемый алгоритм (gost, rsa).
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @return строки, разделенные через ROW_SEPARATOR, каждая из которых содержит через COLUMN_SEPARATOR
     * имя считывателя, имя устройства, алгоритм устройства, флаг поддержки
     */
    public String getDevices() {
        String devices;

        try {
            lastError = "";
            final List<DeviceParameter> deviceList = AccessController.doPrivileged(
                    new PrivilegedAction<List<DeviceParameter>>() {
                        public List<DeviceParameter> run() {
                            try {
                                return DeviceList.listOfDevices("");
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
            );
            StringBuilder stringBuilder = new StringBuilder();
            
            for (DeviceParameter deviceParameter : deviceList) {
                if (deviceParameter.isGost()) {
                    System.out.println("gost: " + deviceParameter.getReaderName() + " - " + deviceParameter.getGostDeviceName()
                        );
                    stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.getGostDeviceName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append("gost").append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.isGostDeviceSupported()).append(ROW_SEPARATOR);

                }
                if (deviceParameter.isRsa()) {
                    System.out.println("rsa: " + deviceParameter.getReaderName() + " - " + deviceParameter.getRsaDeviceName()
                        );
                    stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.getRsaDeviceName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append("rsa").append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.isRsaDeviceSupported()).append(ROW_SEPARATOR);
                }
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
            }
            devices = stringBuilder.toString();
        } catch(Throwable e) {
            lastError = "Cannot obtain devices. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            devices = null;
        }
        return devices;
    }

    /**
     * Генерирует имя объекта
     * @return имя объекта в виде строки, быстро меняющейся во времени
     */
    public String generateObjectName() {
        String objectName;

        try {
            lastError = "";
            objectName = String.valueOf(System.currentTimeMillis());
        } catch(Throwable e) {
            lastError = "Cannot generate object name. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            objectName = null;
        }
        return objectName;
    }

    /**
     * Генерирует имя объекта
     * @return имя объекта в виде строки в указанном формате
     */
    public String generateObjectName(String dateFormat) {
        String objectName;

        try {
            lastError = "";
            dateFormat = dateFormat != null && dateFormat.equals(NULL_AS_STRING) ? null : dateFormat;
            DateFormat sdfLocal = new SimpleDateFormat(dateFormat);
            sdfLocal.setTimeZone(new SimpleTimeZone(0, "Z"));
            objectName = sdfLocal.format(new Date());
        } catch(Throwable e) {
            lastError = "Cannot generate object name. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            objectName = null;
        }
        return objectName;
    }

    /**
     * В зависимости от смарт-карты делает выборку объектов 
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param pass пароль
     * @return объекты, разделенные через ROW_SEPARATOR; для каждого через COLUMN_SEPARATOR: название объекта,
     * идентификатор алгоритма, алгоритм, сертификат и открытый ключ, записанные в base64
     */
    public String getObjects(String reader, String pass) {
        return getObjects(reader, pass, "gost");
    }

    /**
     * В зависимости от смарт-карты делает выборку объектов 
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa), какую часть смарт-карты требуется выбрать
     * @return объекты, разделенные через ROW_SEPARATOR; для каждого через COLUMN_SEPARATOR: название объекта,
     * идентификатор алгоритма, алгоритм, сертификат и открытый ключ, записанные в base64
     */
    public String getObjects(String reader, String pass, String algorithm) {
        String objects;

        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;
            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                List<JCEKeyPair> keyPairs = AccessController.doPrivileged(
                    new PrivilegedAction<List<JCEKeyPair>>() {
                        public List<JCEKeyPair> run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                List<JCEKeyPair> resultList = new ArrayList<JCEKeyPair>();
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        JCEKeyPair keyPair = keyPairs.nextElement();
                                        resultList.add(keyPair);
                                    }
                                }
                                return resultList;
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                StringBuilder stringBuilder = new StringBuilder();

                for (JCEKeyPair keyPair : keyPairs) {
                    stringBuilder.append(keyPair.getPrivateKey().getName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(keyPair.getPrivateKey().getAlgId()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(keyPair.getPrivateKey().getAlgorithm()).append(COLUMN_SEPARATOR);
                    String certificateBody = "";
                    if (keyPair.getCertBlob() != null) {
                        byte[] certBodyBytes = keyPair.getCertBlob();
                        if (UtilCM.getCertificateBlob(certBodyBytes) == null) {
                            GzipArchiver gzipArchiver = new GzipArchiver();
                            certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                        }
                        certificateBody = new String(Base64.encode(certBodyBytes));
                    }
                    stringBuilder.append(certificateBody).append(COLUMN_SEPARATOR);
                    byte[] pKey = UtilCM.reverseParts(keyPair.getPublicKey().getpKey(), 0);
                    String publicKey = new String(Base64.encode(pKey));
                    stringBuilder.append(publicKey).append(ROW_SEPARATOR);
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
                }
                objects = stringBuilder.toString();
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

        } catch(Throwable e) {
            lastError = "Cannot obtain objects. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            objects = null;
        }
        return objects;
    }


    /**
     * Получение информации о сертификате.
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @param certificate сертификат X.509, закодированный в base64
     * @return Собранная информация сертификата в виде строки
     */
    public String getCertificateInfo(String certificate) {
        String certInfo;
        ASN1InputStream asn1InputStream = null;
        try {
            lastError = "";
            certificate = certificate != null && certificate.equals(NULL_AS_STRING) ? null : certificate;
            byte[] cert = UtilCM.getCertificateBlob(Base64.decode(certificate));
            if (cert == null) {
                throw new RuntimeCryptoException("Certificate bad data: " + certificate);
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));

            StringBuilder stringBuilder = new StringBuilder();
            asn1InputStream = new ASN1InputStream(cert);
            DERObject derObject = asn1InputStream.readObject();
            X509CertificateStructure x509CertificateStructure = X509CertificateStructure.getInstance(derObject);
            stringBuilder.append(x509CertificateStructure.getSubject().toString(true, X509Name.DefaultSymbols)).append(COLUMN_SEPARATOR);
            asn1InputStream.close();

            boolean[] keyUsageArray = x509certificate.getKeyUsage();
            if (keyUsageArray != null) {
                for (boolean keyUsageValue : keyUsageArray) {
                    if (keyUsageValue) {
                        stringBuilder.append("1");
                    } else {
                        stringBuilder.append("0");
                    }
                }
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            List<String> extendedKeyUsageList = x509certificate.getExtendedKeyUsage();
            if (extendedKeyUsageList != null) {
                for (int j = 0; j < extendedKeyUsageList.size(); j++) {
                    String extendedKeyUsageValue = extendedKeyUsageList.get(j);
                    stringBuilder.append(extendedKeyUsageValue);
                    if (j < extendedKeyUsageList.size() - 1) {
                        stringBuilder.append(",");
                    }
                }
            }
            stringBuilder.append(COLUMN_SEPARATOR);
            String notBefore = DateUtils.getInstance().dateToString(x509certificate.getNotBefore(), "dd/MM/yyyy");
            String notAfter = DateUtils.getInstance().dateToString(x509certificate.getNotAfter(), "dd/MM/yyyy");
            stringBuilder.append(notBefore).append(COLUMN_SEPARATOR);
            stringBuilder.append(notAfter).append(COLUMN_SEPARATOR);
            CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
            String serialNumber = (String) certificateFieldsResolver.getSerialNumber(x509certificate.getSerialNumber(), 0);
            stringBuilder.append(serialNumber).append(COLUMN_SEPARATOR);
            stringBuilder.append(x509certificate.getSigAlgOID()).append(COLUMN_SEPARATOR);
            if (x509certificate.getBasicConstraints() != -1) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            stringBuilder.append(COLUMN_SEPARATOR);
            SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
                    (ASN1Sequence) new ASN1InputStream(x509certificate.getPublicKey().getEncoded()).readObject());
            if (publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
                DERSequence publicKeySequence = (DERSequence) new ASN1InputStream(publicKeyInfo.getPublicKeyData().getBytes()).readObject();
                DERInteger publicKeyInteger = (DERInteger) publicKeySequence.getObjectAt(0);
                stringBuilder.append(new String(Base64.encode(publicKeyInteger.getValue().toByteArray())));
            } else if (publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(GammaObjectIndentifiers.gost34310_GammaTech_A.getId()) ||
                    publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId()) ||
                    publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {
                byte[] publicKeyData = publicKeyInfo.getPublicKeyData().getBytes();
                int publicKeyLength = 64;
                int publicKeyOffset = publicKeyData.length - publicKeyLength;

                byte[] pKey = UtilCM.copyByte(publicKeyData, publicKeyOffset, publicKeyLength);
                stringBuilder.append(new String(Base64.encode(pKey)));
            } else {
                throw new RuntimeException("Unknown algorithm id in subject public key info: "
                        + publicKeyInfo.getAlgorithmId().getObjectId().getId());
            }

            stringBuilder.append(COLUMN_SEPARATOR);
            byte[] extensionBytes = x509certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
            if (extensionBytes != null) {
                asn1InputStream = new ASN1InputStream(extensionBytes);
                DEROctetString octetString = (DEROctetString) asn1InputStream.readObject();
                asn1InputStream.close();
                asn1InputStream = new ASN1InputStream(octetString.getOctets());
                DERSequence sequence = (DERSequence) asn1InputStream.readObject();
                asn1InputStream.close();

                DERSequence nextElement;
                Enumeration policies = sequence.getObjects();
                String comma = ",";
                while (policies.hasMoreElements()) {
                    nextElement = (DERSequence) policies.nextElement();
                    DERObjectIdentifier identifier = (DERObjectIdentifier) nextElement.getObjectAt(0);
                    stringBuilder.append(identifier.getId());
                    stringBuilder.append(comma);
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.delete(stringBuilder.length() - comma.length(), stringBuilder.length());
                }
            }


            stringBuilder.append(COLUMN_SEPARATOR);
            stringBuilder.append(x509certificate.getIssuerX500Principal().toString()).append(COLUMN_SEPARATOR);
            stringBuilder.append(new String(Base64.encode(x509certificate.getSignature()))).append(COLUMN_SEPARATOR);
            stringBuilder.append(x509certificate.getPublicKey().getAlgorithm()).append(COLUMN_SEPARATOR);

            byte[] subjectKeyIdentifierBytes = x509certificate.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
            if (subjectKeyIdentifierBytes != null) {
                asn1InputStream = new ASN1InputStream(subjectKeyIdentifierBytes);
                DEROctetString octetString = (DEROctetString) asn1InputStream.readObject();
                asn1InputStream.close();

                asn1InputStream = new ASN1InputStream(octetString.getOctets());
                DEROctetString subjectKeyIdentifier = (DEROctetString) asn1InputStream.readObject();
                String subjectKeyIdentifierInHex = UtilCM.array2hex(subjectKeyIdentifier.getOctets());
                stringBuilder.append(subjectKeyIdentifierInHex);
                asn1InputStream.close();
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            byte[] authorityKeyIdentifierBytes = x509certificate.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
            if (authorityKeyIdentifierBytes != null) {
                asn1InputStream = new ASN1InputStream(authorityKeyIdentifierBytes);
                DEROctetString octetString = (DEROctetString) asn1InputStream.readObject();
                asn1InputStream.close();

                asn1InputStream = new ASN1InputStream(octetString.getOctets());
                DERSequence sequence = (DERSequence) asn1InputStream.readObject();
                asn1InputStream.close();

                Enumeration objects = sequence.getObjects();
                while (objects.hasMoreElements()) {
                    DERObject nextElement = (DERObject) objects.nextElement();
                    if (nextElement instanceof DERTaggedObject) {
                        DERTaggedObject authorityKeyIdentifierTaggedObject = (DERTaggedObject) nextElement;
                        if (authorityKeyIdentifierTaggedObject.getTagNo() == 0) {
                            DEROctetString authorityKeyIdentifierOctetString =
                                    (DEROctetString) authorityKeyIdentifierTaggedObject.getObject();
                            String authorityKeyIdentifierInHex = UtilCM.array2hex(authorityKeyIdentifierOctetString.getOctets());
                            stringBuilder.append(authorityKeyIdentifierInHex);
                            break;
                        }
                    }
                }
                asn1InputStream.close();
            }

            stringBuilder.append(COLUMN_SEPARATOR);

            byte[] subjectAltNameBytes = x509certificate.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
            if (subjectAltNameBytes != null) {
                asn1InputStream = new ASN1InputStream(subjectAltNameBytes);
                DEROctetString octetString = (DEROctetString) asn1InputStream.readObject();
                asn1InputStream.close();

                asn1InputStream = new ASN1InputStream(octetString.getOctets());
                DERSequence sequence = (DERSequence) asn1InputStream.readObject();
                asn1InputStream.close();

                Enumeration objects = sequence.getObjects();
                while (objects.hasMoreElements()) {
                    DERObject nextElement = (DERObject) objects.nextElement();
                    if (nextElement instanceof DERTaggedObject) {
                        final DERTaggedObject subjectAltNameObject = (DERTaggedObject) nextElement;
                        if (subjectAltNameObject.getTagNo() == 0) {
                            DERSequence subjectAltNameSequence = (DERSequence) subjectAltNameObject.getObject();

                            final DERObjectIdentifier objectIdentifier = (DERObjectIdentifier) subjectAltNameSequence.getObjectAt(0);
                            stringBuilder.append(objectIdentifier.getId() + " ");

                            final DERTaggedObject subjectAltNameTaggedObject = (DERTaggedObject) subjectAltNameSequence.getObjectAt(1);
                            final DERUTF8String subjectAltNameString = (DERUTF8String) subjectAltNameTaggedObject.getObject();
                            stringBuilder.append(subjectAltNameString.getString());
                        }
                    }
                }
            }

            stringBuilder.append(COLUMN_SEPARATOR);


            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
            }
            certInfo = stringBuilder.toString();

        } catch(Throwable e) {
            lastError = "Cannot obtain certificate information. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            certInfo = null;
        } finally {
            if (asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return certInfo;
    }

    /**
     * Получение информации о pkcs10
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @param pkcs10 pkcs10 запрос, закодированный в base64
     * @return DN и алгоритм открытого ключа (gost, rsa), разделенные через COLUMN_SEPARATOR
     */
    public String getPkcs10Info(String pkcs10) {
        String pkcs10Info;
        try {
            lastError = "";
            pkcs10 = pkcs10 != null && pkcs10.equals(NULL_AS_STRING) ? null : pkcs10;
            byte[] pkcs10Bytes = Base64.decode(pkcs10);
            if (pkcs10Bytes == null) {
                throw new RuntimeCryptoException("PKCS#10 bad data: " + pkcs10);
            }
            StringBuilder info = new StringBuilder();

            Pkcs10Parser parser = new Pkcs10Parser(pkcs10Bytes);
            info.append(parser.getDN());
            info.append(COLUMN_SEPARATOR);

            String publicKeyOid = parser.getSubjectPulicKeyOID();
            if (publicKeyOid.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
                info.append("rsa");
            } else if (publicKeyOid.equals(GammaObjectIndentifiers.gost34310_GammaTech_A.getId()) ||
                    publicKeyOid.equals(GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId()) ||
                    publicKeyOid.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {
                info.append("gost");
            } else {
                throw new RuntimeException("Unknown algorithm id in subject public key info: "
                        + publicKeyOid);
            }
            pkcs10Info = info.toString();

        } catch(Throwable e) {
            lastError = "Cannot obtain DN from pkcs10. Exception message:" + e.getMessage();
            e.printStackTrace();
            pkcs10Info = null;
        }
        return pkcs10Info;
    }
    
    /**
     * Формирует CMS
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * Данный вызов аналогичен createPkcs7(String reader, String filePath, boolean attached, String objectName, String pass, String algorithm)
     * и содержит значение algorithm рассчитанное из reader по правилу: если устройство поддерживает алгоритм gost, то algorithm = gost, иначе algorithm = rsa
     * 
     * @param reader название смарт-карты
     * @param filePath расположение данных, на которые формируется CMS
     * @param attached тип CMS: присоединенный (attached = true) или отсоединенный (attached = false)
     * @param objectName имя секрета/пары ключей, на котором происходит формирование CMS
     * @param pass пароль
     * 
     * @return закодированный в base64 PKCS#7 или null при ошибке
     */
    public String createPkcs7(String reader, String filePath, boolean attached, String objectName, String pass) {
        String algorithm = "gost";
        final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
        if (readerLocal != null) {
            try {
                lastError = "";
                final List<DeviceParameter> deviceList = AccessController.doPrivileged(
                        new PrivilegedAction<List<DeviceParameter>>() {
                            public List<DeviceParameter> run() {
                                try {
                                    return DeviceList.listOfDevices("");
                                } catch(Exception ex) {
                                    throw new JCEHardwareException(ex);
                                }
                            }
                        }
                );
                if (deviceList != null) {
                    for (DeviceParameter devParam : deviceList) {
                        if (devParam.getReaderName().equals(reader)) {
                            if (devParam.isGost()) {
                                algorithm = "gost";
                            } else if (devParam.isRsa()) {
                                algorithm = "rsa";
                            }
                            break;
                        }
                    }
                }

            } catch(Throwable e) {
                lastError = "Cannot create PKCS#7. Exception message: " + e.getMessage() + ".";
                e.printStackTrace();
                return null;
            }
        }
        return createPkcs7(reader, filePath, FILE_PATH, attached, objectName, pass, algorithm);
    }
    
    /**
     * Формирует CMS
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param filePath расположение данных, на которые формируется CMS
     * @param attached тип CMS: присоединенный (attached = true) или неприсоединенный (attached = false)
     * @param objectName имя секрета/пары ключей, на котором происходит формирование CMS
     * @param pass пароль
     * @param algorithm алгоритм формирования ЭЦП (gost, rsa)
     * 
     * @return закодированный в base64 PKCS#7 или null при ошибке
     */
    public String createPkcs7(String reader, String filePath, boolean attached, String objectName, String pass, String algorithm) {
        return createPkcs7(reader, filePath, FILE_PATH, attached, objectName, pass, algorithm);
    }
    
    /**
     * Формирует CMS
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param data расположение данных, на которые формируется CMS, либо сами данные
     * @param dataType тип данных. Допустимые значения: STRING, FILE_PATH
     * @param attached тип CMS: присоединенный (attached = true) или неприсоединенный (attached = false)
     * @param objectName имя секрета/пары ключей, на котором происходит формирование CMS
     * @param pass пароль
     * @param algorithm алгоритм формирования ЭЦП (gost, rsa)
     * 
     * @return закодированный в base64 PKCS#7 или null при ошибке
     */
    public String createPkcs7(String reader, String data, int dataType, boolean attached, String objectName, String pass, String algorithm) {
        return createPkcs7(reader, data, dataType, attached, objectName, pass, algorithm, null);
    }

    /**
     * Формирует CMS
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param data расположение данных, на которые формируется CMS, либо сами данные
     * @param dataType тип данных. Допустимые значения: STRING, FILE_PATH
     * @param attached тип CMS: присоединенный (attached = true) или неприсоединенный (attached = false)
     * @param objectName имя секрета/пары ключей, на котором происходит формирование CMS
     * @param pass пароль
     * @param algorithm алгоритм формирования ЭЦП (gost, rsa)
     * @param digestOid OID хэш-алгоритма, используемого для хэширования данных. Значения по умолчанию:
     *   для алгоритма gost - DIGEST_GOST3411G, для алгоритма не-gost - DIGEST_SHA1
     * 
     * @return закодированный в base64 PKCS#7 или null при ошибке
     */
    public String createPkcs7(final String reader, final String data, final int dataType, final boolean attached,
            final String objectName, final String pass, final String algorithm, final String digestOid) {
        String pkcs7;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String dataLocal = data != null && data.equals(NULL_AS_STRING) ? null : data;
            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;
            final String digestOidLocal = digestOid != null && digestOid.equals(NULL_AS_STRING) ? null : digestOid;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                byte[] pkcs7Bytes = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CMSProcessable content = null;
                                switch (dataType) {
                                    case FILE_PATH: {
                                        if (!fileHelper.isFileExists(dataLocal)) {
                                            throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                        }
                                        if (attached) {
                                            throw new RuntimeException("File can be used only for detached signature");
                                        }
                                        File file = new File(dataLocal);
                                        content = new CMSProcessableFile(file);
                                        break;
                                    }
                                    case STRING: {
                                        content = new CMSProcessableByteArray(dataLocal.getBytes("UTF-8"));
                                        break;
                                    }
                                    default: {
                                        throw new IllegalArgumentException("Unknown data type: " + dataType);
                                    }
                                }
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device doesn't have any keys");
                                } else {
                                    JCEKeyPair keyPair;
                                    while (keyPairs.hasMoreElements()) {
                                        keyPair = keyPairs.nextElement();
                                        if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                            if (keyPair.getCertBlob() == null) {
                                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' have not a certificate");
                                            } else {
                                                // создаем JCESignature для указанного секрета
                                                JCESignature signature =
                                                        new JCESignature(cryptoObject, keyPair.getPrivateKey());
                                                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                                                byte[] certBodyBytes;
                                                // распаковываем сертификат, если он в архиве
                                                if (UtilCM.getCertificateBlob(keyPair.getCertBlob()) == null) {
                                                    GzipArchiver gzipArchiver = new GzipArchiver();
                                                    certBodyBytes = gzipArchiver.ungzip(keyPair.getCertBlob());
                                                } else {
                                                    certBodyBytes = keyPair.getCertBlob();
                                                }
                                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                                X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBodyBytes));
                                                List<X509Certificate> certList = new LinkedList<X509Certificate>();
                                                certList.add(x509certificate);
                                                CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
                                                gen.addCertificatesAndCRLs(certStore);
                                                String generatorDigest = null;
                                                if (digestOidLocal == null || digestOidLocal.trim().length() == 0) {
                                                    if (algorithmLocal.equals("gost")) {
                                                        generatorDigest = CMSSignedDataGenerator.DIGEST_GOST3411G;
                                                    } else {
                                                        generatorDigest = CMSSignedDataGenerator.DIGEST_SHA1;
                                                    }
                                                } else {
                                                    generatorDigest = digestOidLocal;
                                                }
                                                gen.addSigner(keyPair.getPrivateKey(), x509certificate, generatorDigest);
                                                CMSSignedData signedData = gen.generate(content, attached, signature);
                                                return signedData.getEncoded();
                                            }
                                        }
                                    }
                                    throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                                }
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                pkcs7 = new String(Base64.encode(pkcs7Bytes));
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot create PKCS#7. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            pkcs7 = null;
        }
        return pkcs7;
    }

    /**
     * Проверка CMS. Проверка осуществляется по закодированному в base64 CMS
     *
     * @param pkcs7 закодированный в base64 пакет CMS
     * @param filePath расположение данных, на которые сформирован CMS
     * @return да или  нет
     */
    public boolean verifyPkcs7(String pkcs7, String filePath) {
        return verifyPkcs7(pkcs7, filePath, FILE_PATH);
    }

    /**
     * Проверка присоединенного или отсоединенного CMS. Проверка осуществляется по закодированному в base64 CMS
     *
     * @param pkcs7 закодированный в base64 пакет CMS
     * @param data расположение данных, на которые сформирован CMS, либо сами данные
     * @param dataType тип данных. Допустимые значения: STRING, FILE_PATH
     * @return да или  нет
     */
    public boolean verifyPkcs7(String pkcs7, final String data, final int dataType) {
        boolean result;
        try {
            lastError = "";
            final String pkcs7Local = pkcs7 != null && pkcs7.equals(NULL_AS_STRING) ? null : pkcs7;
            final String dataLocal = data != null && data.equals(NULL_AS_STRING) ? null : data;

            result = AccessController.doPrivileged(
                new PrivilegedAction<Boolean>() {
                    public Boolean run() {
                        try {
                            Pkcs7Data pkcs7Data = null;
                            byte[] signedData = Base64.decode(pkcs7Local);
                            if (dataLocal == null) {
                                pkcs7Data = new Pkcs7Data(signedData);
                            } else {
                                switch (dataType) {
                                    case FILE_PATH: {
                                        if (!fileHelper.isFileExists(dataLocal)) {
                                            throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                        }
                                        File file = new File(dataLocal);
                                        pkcs7Data = new Pkcs7Data(signedData, file);
                                        break;
                                    }
                                    case STRING: {
                                        pkcs7Data = new Pkcs7Data(signedData, dataLocal.getBytes("UTF-8"));
                                        break;
                                    }
                                    default: {
                                        throw new IllegalArgumentException("Unknown data type: " + dataType);
                                    }
                                }
                            }
                            return pkcs7Data.verify();
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot verify PKCS#7. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Получить данные, вшитые в CMS. 
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param pkcs7 закодированный в base64 пакет CMS
     * @return данные, вшитые в PKCS#7
     */
    public String getInfoFromPkcs7(String pkcs7) {
        String info;
        try {
            lastError = "";
            final String pkcs7Local = pkcs7 != null && pkcs7.equals(NULL_AS_STRING) ? null : pkcs7;

            info = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        try {
                            byte[] signedData = Base64.decode(pkcs7Local);
                            Pkcs7Data pkcs7Data = new Pkcs7Data(signedData);
                            return new String(pkcs7Data.getData(), "UTF-8");
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot obtain information from PKCS#7. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            info = null;
        }
        return info;
    }


    /**
     * Извлекает из CMS сертификаты подписантов.
     *
     * Если в процесе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param pkcs7 закодированный в base64 пакет CMS
     * @return сертификаты в base64, разделенные через COLUMN_SEPARATOR
     */
    public String getCertFromPkcs7(String pkcs7) {
        String certificate;
        try {
            lastError = "";
            final String pkcs7Local = pkcs7 != null && pkcs7.equals(NULL_AS_STRING) ? null : pkcs7;

            certificate = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        try {
                            String certs = "";
                            CMSSignedData signedData = new CMSSignedData(Base64.decode(pkcs7Local));
                            CertStore store = signedData.getCertificatesAndCRLs("Collection", (String) null);
                            SignerInformationStore sis = signedData.getSignerInfos();
                            Collection<SignerInformation> signers = sis.getSigners();
                            X509Certificate certificate = null;
                            for (SignerInformation signer : signers) {
                                Collection certificates = store.getCertificates(signer.getSID());

                                Iterator itr = certificates.iterator();
                                if (itr.hasNext()) {
                                    certificate = (X509Certificate) itr.next();
                                    if (certs.isEmpty()) {
                                        certs = new String(Base64.encode(certificate.getEncoded()));
                                    } else {
                                        certs =
                                                certs + COLUMN_SEPARATOR + new String(Base64.encode(certificate.getEncoded()));
                                    }
                                }
                            }
                            return certs;
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot obtain certificate from PKCS#7. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            certificate = null;
        }
        return certificate;
    }


    /**
     * Генерация пары ключей и имени к ней на смарт-карте.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * Данный вызов аналогичен generateKeyPair(String reader, int algType, String objectName, String pass, String algorithm)
     * 
     * @param reader название смарт-карты
     * @param algType тип алгоритма: 1, 2 - gost
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     *
     * @return строка, в которой только открытый ключ, сгенерированный на смарт-карте
     */
    public String generateKeyPair(String reader, int algType, String objectName, String pass) {
        return generateKeyPair(reader, algType, objectName, pass, "gost");
    }

    /**
     * Генерация пары ключей и имени к ней на смарт-карте.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param algType тип алгоритма: 1, 2 - gost; 3, 4, 5, 6, 7, 8 - rsa
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм генерации (gost, rsa), должен соответствовать algType
     *
     * @return строка, в которой только открытый ключ, сгенерированный на смарт-карте
     */
    public String generateKeyPair(String reader, int algType, String objectName, String pass, String algorithm) {
        String keyPair = null;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final int algTypeLocal = algType;
            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                switch (algType) {
                    case CryptoParam.TYPE_GOST_PARAM_A:
                    case CryptoParam.TYPE_GOST_PARAM_A_EX: {
                        if (!algorithmLocal.equals("gost")) {
                            throw new JCEHardwareException("Unknown algorithm type '" + algType + "' for algorithm: " + algorithm);
                        }
                        break;
                    }
                    case CryptoParam.TYPE_RSA_KEY_1024:
                    case CryptoParam.TYPE_RSA_KEY_1536:
                    case CryptoParam.TYPE_RSA_KEY_2048:
                    case CryptoParam.TYPE_RSA_KEY_EX_1024:
                    case CryptoParam.TYPE_RSA_KEY_EX_1536:
                    case CryptoParam.TYPE_RSA_KEY_EX_2048: {
                        if (!algorithmLocal.equals("rsa")) {
                            throw new JCEHardwareException("Unknown algorithm type '" + algType + "' for algorithm: " + algorithm);
                        }
                        break;
                    }

                    default: {
                        throw new JCEHardwareException("Unknown algorithm type: " + algType);
                    }
                }
                byte[] publicKey = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        final JCEKeyPair keyPair = keyPairs.nextElement();
                                        if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                            throw new RuntimeException("Object with name '" + objectNameLocal +
                                                    "' already exists. Please, try another.");
                                        }
                                    }
                                }


                                JCEKeyPair keyPair = cryptoObject.createKey(algTypeLocal, objectNameLocal, passLocal);
                                return UtilCM.reverseParts(keyPair.getPublicKey().getpKey(), 0);
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                keyPair = new String(Base64.encode(publicKey));
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

        } catch(Throwable e) {
            lastError = "Cannot generate key pair. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Удаление пары ключей на смарт-карте.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * Данный вызов аналогичен deleteKeyPair(String reader, String objectName, String pass, String algorithm)
     * 
     * @param reader имя смарт-карты
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     *
     * @return да или нет
     */
    public boolean deleteKeyPair(String reader, String objectName, String pass) {
        return deleteKeyPair(reader, objectName, pass, "gost");
    }

    /**
     * Удаление пары ключей на смарт-карте.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return да или нет
     */
    public boolean deleteKeyPair(String reader, String objectName, String pass, String algorithm) {
        boolean result;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                boolean res = false;
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        JCEKeyPair keyPair = keyPairs.nextElement();
                                        if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                            cryptoObject.deleteKey(objectNameLocal, passLocal);
                                            res = true;
                                            break;
                                        }
                                    }
                                }
                                return res;
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot delete key pair. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Генерация запроса PKCS#10.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * Данный вызов аналогичен createPkcs10(String reader, String subject, String templateCn, String objectName, String pass, String algorithm)
     * 
     * @param reader название смарт-карты
     * @param subject СЗ
     * @param templateCn CN шаблона сертификата
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     *
     * @return запрос PKCS#10 в base64
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName, String pass) {
        return createPkcs10(reader, subject, templateCn, objectName, pass, "gost", null, null, null);
    }

    /**
     * Генерация запроса PKCS#10.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @param reader название смарт-карты
     * @param subject СЗ
     * @param templateCn CN шаблона сертификата
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return запрос PKCS#10 в base64
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName, String pass,
                               String algorithm) {
        return createPkcs10(reader, subject, templateCn, objectName, pass, algorithm, null, null, null);
    }

    /**
     * Генерация запроса PKCS#10.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param subject СЗ
     * @param templateCn CN шаблона сертификата
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     * @param publicKeyOid OID публичного ключа в запросе PKCS#10
     * @param signatureOid OID алгоритма подписи запроса PKCS#10
     *
     * @return запрос PKCS#10 в base64
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName,
                               String pass, String algorithm, String publicKeyOid, String signatureOid) {
        return createPkcs10(reader, subject, templateCn, objectName, pass, algorithm,
                publicKeyOid, signatureOid, null);
    }

    /**
     * Генерация запроса PKCS#10.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param subject СЗ
     * @param templateCn CN шаблона сертификата
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     * @param publicKeyOid OID публичного ключа в запросе PKCS#10
     * @param signatureOid OID алгоритма подписи запроса PKCS#10
     * @param subjectAltName определяет несколько альтернативных атрибутов, посредством подстановки значений и объектных идентификаторов через |row| и |col|.
     * Представляет из себя линейную строку. Пример: 1.2.398.3.3.8.1.2|col|N8|row|1.2.398.3.3.8.1.3|col|N8|row|1.2.398.3.3.8.1.4|col|N8|row|1.2.398.3.3.8.1.5|col|C
     *
     * @return запрос PKCS#10 в base64
     */
    public String createPkcs10(final String reader, final String subject, final String templateCn,
                               final String objectName, final String pass, final String algorithm,
                               final String publicKeyOid, final String signatureOid, final String subjectAltName) {
        String pkcs10;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            if (subject != null) {
                System.out.printf("Subject for PKCS#10: %s\n", subject);
            }
            final String subjectLocal = subject != null && subject.equals(NULL_AS_STRING) ? null : subject;
            if (subjectLocal == null || subjectLocal.trim().length() == 0) {
                throw new RuntimeCryptoException("Illegal subject: " + subject);
            }
            final String templateCnLocal = templateCn != null && templateCn.equals(NULL_AS_STRING) ? null : templateCn;

            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;
            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                final String publicKeyOidLocal = publicKeyOid != null && publicKeyOid.equals(NULL_AS_STRING) ? null : publicKeyOid;
                final String signatureOidLocal = signatureOid != null && signatureOid.equals(NULL_AS_STRING) ? null : signatureOid;
                final String subjectAltNameLocal = subjectAltName != null && subjectAltName.equals(NULL_AS_STRING) ? null : subjectAltName;

                byte[] pkcs10Bytes = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                X509Name x509name = new X509Name(subjectLocal);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any keys");
                                }
                                JCEKeyPair keyPair;
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        ASN1Set pkcs10attributes = null;
                                        Hashtable<Object, Object> extensions = new Hashtable<Object, Object>();
                                        Vector<Object> ordering = new Vector<Object>();
                                        if (subjectAltNameLocal != null && subjectAltNameLocal.trim().length() > 0) {
                                            ordering.add(X509Extensions.SubjectAlternativeName);
                                            String[] subjectAltNameArray = subjectAltNameLocal.split(IN_ROW_SEPARATOR);

                                            ASN1EncodableVector generalNamesVector = new ASN1EncodableVector();
                                            for (String item : subjectAltNameArray) {
                                                String[] subjectAltNameTokens = item.split(IN_COLUMN_SEPARATOR);

                                                ASN1EncodableVector otherNameVector = new ASN1EncodableVector();
                                                otherNameVector.add(new DERObjectIdentifier(subjectAltNameTokens[0]));
                                                otherNameVector.add(new DERTaggedObject(true, 0,
                                                        new DERUTF8String(subjectAltNameTokens[1])));

                                                ASN1Object otherName = new DERTaggedObject(false, 0,
                                                        new DERSequence(otherNameVector));
                                                GeneralName generalName = GeneralName.getInstance(otherName);
                                                generalNamesVector.add(generalName);
                                            }

                                            GeneralNames generalNames = new GeneralNames(new DERSequence(generalNamesVector));

                                            extensions.put(X509Extensions.SubjectAlternativeName,
                                                    new X509Extension(false, new DEROctetString(generalNames)));
                                        }

                                        DERBMPString bmpString = null;
                                        if (templateCnLocal != null && templateCnLocal.trim().length() > 0) {
                                            ordering.add(PKCSObjectIdentifiers.MS_ENROLL_CERTTYPE_EXTENSION);
                                            String templateDn = "CN=" + templateCnLocal + ",O=Template,C=KZ";
                                            bmpString = MSTemplate.getBmpString(templateDn);
                                            extensions.put(PKCSObjectIdentifiers.MS_ENROLL_CERTTYPE_EXTENSION,
                                                    new X509Extension(true, new DEROctetString(bmpString.getEncoded())));
                                        }

                                        if (ordering.size() != 0) {
                                            X509Extensions x509extensions = new X509Extensions(ordering, extensions);
                                            Attribute attribute =
                                                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                                                            new DERSet(x509extensions));
                                            pkcs10attributes = new DERSet(attribute);
                                        }

                                        if (publicKeyOidLocal != null && publicKeyOidLocal.trim().length() != 0 &&
                                                signatureOidLocal != null && signatureOidLocal.trim().length() != 0) {
                                            Pkcs10RequestCreator pkcs10RequestCreator = new Pkcs10RequestCreator(x509name,
                                                    keyPair.getPrivateKey(), keyPair.getPublicKey(), pkcs10attributes,
                                                    cryptoObject, publicKeyOidLocal, signatureOidLocal);
                                            return pkcs10RequestCreator.createPkcs10();
                                        } else {
                                            return cryptoObject.generatePKCS10(x509name, keyPair.getPrivateKey(),
                                                    keyPair.getPublicKey(), pkcs10attributes);
                                        }
                                    }
                                }
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                pkcs10 = new String(Base64.encode(pkcs10Bytes));

            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot create PKCS#10. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            pkcs10 = null;
        }
        return pkcs10;
    }

    /**
     * Установка сертификата на смарт-карту в имеющийся секрет под названием objectName
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * Данный вызов аналогичен setCertificate(String reader, String certificate, String objectName, String pass, String algorithm)
     * 
     * @param reader название смарт-карты
     * @param certificate сертификат в формате X.509
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     *
     * @return да или нет
     */
    public boolean setCertificate(String reader, String certificate, String objectName, String pass) {
        return setCertificate(reader, certificate, objectName, pass, "gost");
    }

    /**
     * Установка сертификата на смарт-карту в имеющийся секрет под названием objectName
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param certificate сертификат в формате X.509
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return да или нет
     */
    public boolean setCertificate(String reader, String certificate, String objectName, String pass,
                                  String algorithm) {
        boolean result;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String certificateLocal = certificate != null && certificate.equals(NULL_AS_STRING) ? null : certificate;

            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any keys");
                                }
                                JCEKeyPair keyPair;
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        byte[] cert = UtilCM.getCertificateBlob(Base64.decode(certificateLocal));
                                        if (cert == null) {
                                            throw new RuntimeCryptoException("Certificate bad data: " +
                                                    certificateLocal);
                                        }

                                        X509InstanceGetter x509InstanceGetter = new X509InstanceGetter();
                                        X509CertificateStructure x509CertificateStructure
                                                = x509InstanceGetter.getX509CertificateStructureInstance(cert);
                                        X509CertificateDataExtractor x509CertificateDataExtractor = new X509CertificateDataExtractor();
                                        byte[] certificatePublicKey =
                                                x509CertificateDataExtractor.getPublicKey(x509CertificateStructure);

                                        int certificateType = UtilCM.getCertificateType(cert);
                                        switch (certificateType) {
                                            case 0: {
                                                return true;
                                            }
                                            case 1: {
                                                if (keyPair.getCertBlob() != null) {
                                                    return true;
                                                }
                                                if (!Arrays.equals(keyPair.getPublicKey().getpKey(), certificatePublicKey)) {
                                                    throw new RuntimeCryptoException("Public keys don't match");
                                                }
                                                break;
                                            }
                                            case 2:
                                            case 3: {
                                                keyPair.getPrivateKey().setName("");
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }

                                        cryptoObject.setCertificate(cert, keyPair.getPrivateKey());
                                        return true;
                                    }
                                }
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
            System.out.printf("setCertificate result: " + result);
        } catch(Throwable e) {
            lastError = "Cannot install certificate. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Сохранение данных по указанному пути.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param data данные в base64
     * @param path путь их сохранения.
     *
     * @return да или нет в зависимости от результата сохранения
     */
    public boolean saveData(String data, String path) {
        boolean result;
        try {
            lastError = "";
            data = data != null && data.equals(NULL_AS_STRING) ? null : data;
            path = path != null && path.equals(NULL_AS_STRING) ? null : path;

            fileHelper.saveData(Base64.decode(data), path);
            result = true;
        } catch(Throwable e) {
            lastError = "Cannot save data to file \"" + path + "\". Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Загрузка данных из указанного пути.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param path путь расположения данных по загрузке
     *
     * @return прочитанные данные в base64 или null в случае ошибки
     */
    public String loadData(String path) {
        String result;
        try {
            lastError = "";
            path = path != null && path.equals(NULL_AS_STRING) ? null : path;

            byte[] fileContent = fileHelper.loadData(path);
            byte[] resultBytes = Base64.encode(fileContent);
            result = new String(resultBytes);
        } catch(Throwable e) {
            lastError = "Cannot load data from file \"" + path + "\". Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Создание диалога выбора файла.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param extensions список разрешенных расширений
     * @param description описание расширений
     * @param type тип диалога
     *
     * @return строку в формате абсолютного пути или null, если диалог завершился не нажатием кнопки 'ок' или по какой-либо иной причине
     */
    public String createDialog(String extensions, String description, int type) {
        String selectedFile;
        try {
            lastError = "";
            List list = null;
            extensions = extensions != null && extensions.equals(NULL_AS_STRING) ? null : extensions;
            description = description != null && !description.equals(NULL_AS_STRING) ? description : "";

            if (extensions != null && extensions.trim().length() > 0) {
                String[] exstArray = extensions.split(IN_COLUMN_SEPARATOR);
                list = Arrays.asList(exstArray);
            }
            selectedFile = fileHelper.createDialog(list, description, type);
        } catch(Throwable e) {
            lastError = "Cannot select file. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            selectedFile = null;
        }
        return selectedFile;
    }

    /**
     * Создание диалога выбора директории.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @return строку в формате абсолютного пути или null, если диалог завершился не нажатием кнопки 'ок' или по какой-либо иной причине
     */
    public String createDialog() {
        String selectedFile;
        try {
            lastError = "";
            selectedFile =
                    fileHelper.createDialog(null, null, JFileChooser.OPEN_DIALOG, JFileChooser.DIRECTORIES_ONLY);

        } catch(Throwable e) {
            lastError = "Cannot select directory. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            selectedFile = null;
        }
        return selectedFile;
    }

    /**
     * Узнать размер файла.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param path путь к файлу
     *
     * @return размер файла, null если произошла ошибка при определении размера
     */
    public Integer getFileSize(String path) {
        Integer size;
        try {
            lastError = "";
            path = path != null && path.equals(NULL_AS_STRING) ? null : path;

            size = fileHelper.getFileSize(path);
        } catch(Throwable e) {
            lastError = "Cannot get size of \"" + path + "\". Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            size = null;
        }
        return size;
    }

    /**
     * Проверка пароля секрета
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return результат проверки пароля устройства.
     *  true - пароль правильный,
     *  false - пароль не правильный
     */
    public boolean checkPassword(String reader, String pass, String algorithm) {
        boolean result;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                return cryptoObject.checkPassword(passLocal);
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot check password. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Смена пароля
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param oldPass старый пароль
     * @param newPass новый пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return true - пароль успешно изменен,
     *  false - пароль не изменен
     */
    public boolean changePassword(String reader, String oldPass, String newPass, String algorithm) {
        boolean result;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String oldPassLocal = oldPass != null && oldPass.equals(NULL_AS_STRING) ? null : oldPass;
            final String newPassLocal = newPass != null && newPass.equals(NULL_AS_STRING) ? null : newPass;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                AccessController.doPrivileged(
                    new PrivilegedAction<Void>() {
                        public Void run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                cryptoObject.changePassword(oldPassLocal, newPassLocal);
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                            return null;
                        }
                    }
                );
                result = true;
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

        } catch(Throwable e) {
            lastError = "Cannot change password. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Проверка наличия лицензии
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @param reader название смарт-карты
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return результат проверки лицензии.
     *  true - лицензия правильная,
     *  false - лицензия не правильная
     */
    public boolean checkLicense(String reader, String algorithm) {
        boolean result;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                boolean res = cryptoObject.checkLicense();
                                return res;
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot check license. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Создание OCSP запроса
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param objectName имя объекта с сертификатом, для которого будет создан OCSP запрос
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return OCSP запрос в base64
     */
    public String createOcspRequest(String reader, String objectName, String pass, String algorithm) {
        String ocsp;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String objectNameLocal = objectName != null && objectName.equals(NULL_AS_STRING) ? null : objectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;

            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                byte[] ocspBytes = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any " + algorithmLocal + " certificates");
                                }

                                JCEKeyPair keyPair;
                                // берется первый объект с указанным именем, у которого есть сертификат
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)
                                            && keyPair.getCertBlob() != null) {
                                        OCSPUtilities ocspUtilities = new OCSPUtilities();
                                        String digestOid = GammaObjectIndentifiers.gost34311.getId();
                                        return ocspUtilities.generateOcspRequest(keyPair.getCertBlob(),
                                                objectNameLocal, digestOid, null, "gammaca");
                                    }
                                }
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                ocsp = new String(Base64.encode(ocspBytes));
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot create OCSP request. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            ocsp = null;
        }
        return ocsp;
    }

    /**
     * Позволяет проверить OCSP ответ
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     *
     * @param ocspResponse OCSP ответ в base64
     * @return код статуса
     */
    public String verifyOcspResponse(String ocspResponse) {
        String ocspStatus;
        try {
            lastError = "";
            final String ocspResponseLocal = ocspResponse != null && ocspResponse.equals(NULL_AS_STRING) ? null :
                    ocspResponse;
            Integer certificateStatus = AccessController.doPrivileged(
                new PrivilegedAction<Integer>() {
                    public Integer run() {
                        try {
                            OCSPUtilities ocspUtilities = new OCSPUtilities();
                            Map resultMap = ocspUtilities.verifyOcspResponse(Base64.decode(ocspResponseLocal));
                            if (!Boolean.TRUE.equals(resultMap.get("valid"))) {
                                throw new RuntimeCryptoException("OCSP response signature is not valid");
                            }
                            return (Integer) resultMap.get("status");
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
            ocspStatus = String.valueOf(certificateStatus);
        } catch(Throwable e) {
            lastError = "Cannot verify OCSP response. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            ocspStatus = null;
        }
        return ocspStatus;
    }

    /**
     * Позволяет создать запрос TimeStamp.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param data расположение данных, на которые формируется запрос, либо сами данные
     * @param dataType тип данных. Допустимые значения: STRING, FILE_PATH
     * @param reqPolicy Request Policy запроса
     * @param objectName имя секрета/пары ключей
     * @param pass пароль
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return запрос TimeStamp в base64 или null при ошибке
     */
    public String createTimestampRequest(final String reader, final String data, final int dataType,
                                         final String reqPolicy, final String objectName,
                                         final String pass, final String algorithm) {
        String timeStamp;
        try {
            lastError = "";


            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String dataLocal = data != null && data.equals(NULL_AS_STRING) ? null : data;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;
            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {
                final String reqPolicyLocal = reqPolicy != null && reqPolicy.equals(NULL_AS_STRING) ? null : reqPolicy;

                byte[] tsRequestBytes = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                CMSProcessable content = null;
                                switch (dataType) {
                                    case FILE_PATH: {
                                        if (!fileHelper.isFileExists(dataLocal)) {
                                            throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                        }
                                        File file = new File(dataLocal);
                                        content = new CMSProcessableFile(file);
                                        break;
                                    }
                                    case STRING: {
                                        content = new CMSProcessableByteArray(dataLocal.getBytes("UTF-8"));
                                        break;
                                    }
                                    default: {
                                        throw new IllegalArgumentException("Unknown data type: " + dataType);
                                    }
                                }
                                return cryptoObject.generateTimestampRequest(content, reqPolicyLocal);
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
                timeStamp = new String(Base64.encode(tsRequestBytes));
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot create Timestamp request. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            timeStamp = null;
        }
        return timeStamp;
    }

    /**
     * Позволяет парсить ответ Verifier
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param verifierResponse ответ Verifier в base64
     * @return информационная строка о статусе проверки сертификата
     */
    public String parseVerifierResponse(String verifierResponse) {
        String parseVerifierResponse;
        try {
            lastError = "";
            final String verifierResponseLocal = verifierResponse != null && verifierResponse.equals(NULL_AS_STRING) ? null : verifierResponse;
            parseVerifierResponse = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        ASN1InputStream in = null;
                        try {
                            in = new ASN1InputStream(Base64.decode(verifierResponseLocal));
                            DERSequence asnBody = (DERSequence) in.readObject();
                            Enumeration objects = asnBody.getObjects();
                            while (objects.hasMoreElements()) {
                                DEREncodable object = (DEREncodable) objects.nextElement();
                                if (!(object instanceof DERTaggedObject)) {
                                    continue;
                                }
                                DERTaggedObject derTaggedObject = (DERTaggedObject) object;
                                DEROctetString derOctetString = (DEROctetString) DEROctetString.getInstance(derTaggedObject);
                                return new String(derOctetString.getOctets(), "UTF-8");
                            }
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        throw new RuntimeException("Status was not found");
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot parse Verifier response. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            parseVerifierResponse = null;
        }
        return parseVerifierResponse;
    }

    /**
     * Позволяет парсить ответ Revoke
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param revokeResponse ответ Revoke в base64
     * @return информационная строка о статусе аннулированности
     */
    public String parseRevokeResponse(String revokeResponse) {
        String parseRevokeResponse;
        try {
            lastError = "";
            final String revokeResponseLocal = revokeResponse != null && revokeResponse.equals(NULL_AS_STRING) ? null : revokeResponse;

            parseRevokeResponse = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        ASN1InputStream in = null;
                        try {
                            in = new ASN1InputStream(Base64.decode(revokeResponseLocal));
                            DERSequence asnBody = (DERSequence) in.readObject();
                            Enumeration objects = asnBody.getObjects();
                            while (objects.hasMoreElements()) {
                                DEREncodable object = (DEREncodable) objects.nextElement();
                                if (!(object instanceof DERTaggedObject)) {
                                    continue;
                                }
                                DERTaggedObject derTaggedObject = (DERTaggedObject) object;
                                DERSequence derSequence = (DERSequence) derTaggedObject.getObject();
                                DERSequence message = (DERSequence) derSequence.getObjectAt(2).getDERObject();
                                DERTaggedObject resultTaggedObject = (DERTaggedObject) message.getObjectAt(1).getDERObject();
                                DEROctetString resultOctetString = (DEROctetString) DEROctetString.getInstance(resultTaggedObject);
                                return new String(resultOctetString.getOctets(), "UTF-8");
                            }
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        throw new RuntimeException("Status was not found");
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot parse Revoke response. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            parseRevokeResponse = null;
        }
        return parseRevokeResponse;
    }

    /**
     * Позволяет парсить ответ TimeStamp
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param timeStampResponse ответ TimeStamp службы в base64
     *
     * @return статус из ответа TimeStamp:
     * 0 - granted, 1 - grantedWithMods, 2 - rejection, 3 - waiting, 4 - revocationWarning, 5 - revocationNotification
     */
    public String parseTimeStampResponse(String timeStampResponse) {
        String parseTimeStampResponse;
        try {
            lastError = "";
            final String timeStampResponseLocal = timeStampResponse != null && timeStampResponse.equals(NULL_AS_STRING) ? null : timeStampResponse;

            parseTimeStampResponse = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        ASN1InputStream in = null;
                        try {
                            in = new ASN1InputStream(Base64.decode(timeStampResponseLocal));
                            DERSequence asnBody = (DERSequence) in.readObject();
                            Enumeration objects = asnBody.getObjects();
                            while (objects.hasMoreElements()) {
                                DEREncodable object = (DEREncodable) objects.nextElement();
                                if (!(object instanceof DERSequence)) {
                                    continue;
                                }
                                DERSequence derSequence = (DERSequence) object;
                                DERInteger resultStatus = (DERInteger) derSequence.getObjectAt(0).getDERObject();
                                return resultStatus.toString();
                            }
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        throw new RuntimeException("Status was not found");
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot parse TimeStamp response. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            parseTimeStampResponse = null;
        }
        return parseTimeStampResponse;
    }

    /**
     * Позволяет узнать размер свободного места.
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return размер свободного места
     */
    public Integer getFreeMemorySize(String reader, String algorithm) {
        Integer freeMemorySize;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {

                freeMemorySize = AccessController.doPrivileged(
                    new PrivilegedAction<Integer>() {
                        public Integer run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                return cryptoObject.getFreeMemorySize();
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot get free memory size. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            freeMemorySize = null;
        }
        return freeMemorySize;
    }

    /** Серийный номер смарт-карты
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param algorithm алгоритм (gost, rsa)
     *
     * @return строка с серийным номером устройства
     */
    public String getSerialNumber(String reader, String algorithm) {
        String serialNumberString;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final String algorithmLocal = algorithm != null && algorithm.equals(NULL_AS_STRING) ? null : algorithm;

            if (algorithmLocal.equals("gost") || algorithmLocal.equals("rsa")) {

                serialNumberString = AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);
                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                return cryptoObject.getSerialNumber();
                            } catch(Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }
                );
            } else {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        } catch(Throwable e) {
            lastError = "Cannot get serial number. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            serialNumberString = null;
        }
        return serialNumberString;
    }

    /** 
     * Диалог для ввода пароля
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param message сообщение
     * @param title название окна
     * @param numberOfColumns количество символов
     *
     * @return строка с введенным паролем или "" если диалог завершился не нажатием кнопки "ок"
     */
    public String createPasswordDialog(String message, String title, int numberOfColumns) {
        String password;
        try {
            lastError = "";
            final String messageLocal = message != null && message.equals(NULL_AS_STRING) ? null : message;
            final String titleLocal = title != null && title.equals(NULL_AS_STRING) ? null : title;
            final int numberOfColumnsLocal = numberOfColumns;

            password = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        try {

                            JPanel panel = new JPanel();
                            JLabel label = new JLabel(messageLocal);
                            JPasswordField pass = new JPasswordField(numberOfColumnsLocal);
                            panel.add(label);
                            panel.add(pass);
                            String[] options = new String[]{"OK", "Отмена"};
                            int option = JOptionPane.showOptionDialog(null, panel, titleLocal,
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.PLAIN_MESSAGE, null,
                                    options, options[1]);
                            if (option == 0) // Pressing OK button
                            {
                                return new String(pass.getPassword());
                            } else {
                                return "";
                            }
                        } catch (Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot create password dialog. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            password = null;
        }
        return password;
    }


    /**
     * Формирует сообщение Vista и сохраняет его в указанную директорию
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты
     * @param filePaths пути к файлам, разделенные через COLUMN_SEPARATOR
     * @param directoryToSave директория, в которую сохранится формируемое сообщение
     * @param senderSignObjectName имя секрета/пары ключей отправителя, на котором подписывается сообщение
     * @param senderExchObjectName имя секрета/пары ключей отправителя для обмена ключами
     * @param pass пароль
     * @param recipientsExchCertificates сертификаты получателей в base64, разделенные через COLUMN_SEPARATOR
     * @param priority приоритет сообщения
     * @param title заголовок сообщения
     *
     * @return строка, в которой полный путь сформированного сообщения
     */
    public String createVistaMessage(final String reader, String filePaths, final String directoryToSave,
                                     final String senderSignObjectName, final String senderExchObjectName,
                                     final String pass, String recipientsExchCertificates, final byte priority,
                                     final String title
    ) {
        String vistaMessage;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;

            filePaths = filePaths != null && filePaths.equals(NULL_AS_STRING) ? null : filePaths;
            List<String> filePathsList = null;
            if (filePaths != null && filePaths.trim().length() > 0) {
                String[] filePathsArray = filePaths.split(IN_COLUMN_SEPARATOR);
                filePathsList = Arrays.asList(filePathsArray);
            }
            final List<String> filePathsListLocal = filePathsList;
            final String directoryToSaveLocal = directoryToSave != null && directoryToSave.equals(NULL_AS_STRING) ? null : directoryToSave;
            final String senderSignObjectNameLocal =
                    senderSignObjectName != null && senderSignObjectName.equals(NULL_AS_STRING) ? null : senderSignObjectName;
            final String senderExchObjectNameLocal =
                    senderExchObjectName != null && senderExchObjectName.equals(NULL_AS_STRING) ? null : senderExchObjectName;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;

            List<String> recipientsExchCertsList = null;
            if (recipientsExchCertificates != null && recipientsExchCertificates.trim().length() > 0) {
                String[] recipientsExchCertificatesArray = recipientsExchCertificates.split(IN_COLUMN_SEPARATOR);
                recipientsExchCertsList = Arrays.asList(recipientsExchCertificatesArray);
            }

            final List<String> recipientsExchCertsListLocal = recipientsExchCertsList;
            final String titleLocal = title != null && title.equals(NULL_AS_STRING) ? null : title;

            vistaMessage = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        try {
                            Map<String, String> params = new TreeMap<String, String>();
                            params.put("reader", readerLocal);

                            params.put("algorithm", "gost");
                            CryptoObject cryptoObject = CryptoObject.getInstance(params);

                            List<X509Certificate> x509recipientExchCertList = new ArrayList<X509Certificate>();
                            for (String recipientExchCert : recipientsExchCertsListLocal) {
                                byte[] certBytes = UtilCM.getCertificateBlob(Base64.decode(recipientExchCert));
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                X509Certificate x509recipientExchCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                                x509recipientExchCertList.add(x509recipientExchCert);
                            }
                            VistaMessage vistaMessage = new VistaMessage(
                                    titleLocal, priority, x509recipientExchCertList, cryptoObject,
                                    senderExchObjectNameLocal, passLocal
                            );

                            FileHelper fileHelper = new FileHelper();

                            for (String filePath : filePathsListLocal) {
                                File file = new File(filePath);

                                byte[] fileData = fileHelper.loadData(filePath);
                                vistaMessage.addVistaFile(file.getName(), fileData);
                            }
                            byte[] message = vistaMessage.generateVistaMessage(
                                    cryptoObject, senderSignObjectNameLocal, senderExchObjectNameLocal, passLocal
                            );
                            String vistaMessageFilePath = String.format("%s%s%s.cms",
                                    directoryToSaveLocal, File.separator, vistaMessage.getReference()
                            );
                            fileHelper.saveData(message, vistaMessageFilePath);
                            return vistaMessageFilePath;
                        } catch (Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot create Vista message. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            vistaMessage = null;
        }
        return vistaMessage;
    }

    /** Позволяет извлекать из сообщения Vista информацию о сообщении или файлы.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param reader название смарт-карты (нужно для расшифровки файлов)
     * @param informationType тип извлекаемой информации: 0 - информация о сообщении, 2 - извлечение файлов из сообщения
     * @param filePath путь к файлу сообщения
     * @param directoryToSave директория, в которую сохранятся извлекаемые файлы
     * @param pass пароль
     * @param senderSignCertificate сертификат подписи отправителя
     * @param senderExchCertificate сертификат отправителя для обмена ключами
     *
     * @return строка-информация, в зависимости от типа информации.
     * Для информации о сообщении через COLUMN_SEPARATOR: заголовок, тип архива в двоичном виде (6 разрядов), имя подписавшего,
     * серийный номер подписавшего, имя отправителя, серийный номер отправителя, имена получателей, серийные номера получателей,
     * количество файлов, имена файлов (списки разделены через ROW_SEPARATOR).
     * Для извлечения файлов через COLUMN_SEPARATOR: результат проверки подписи или "none", количество файлов,
     * пути сохраненных файлов, разделенные через ROW_SEPARATOR.
     */
    public String parseVistaMessage(String reader, int informationType, final String filePath,
                                    final String directoryToSave, final String pass,
                                    String senderSignCertificate, String senderExchCertificate
    ) {
        String informationString;
        try {
            lastError = "";
            final String readerLocal = reader != null && reader.equals(NULL_AS_STRING) ? null : reader;
            final int informationTypeLocal = informationType;
            final String filePathLocal = filePath != null && filePath.equals(NULL_AS_STRING) ? null : filePath;
            final String directoryToSaveLocal = directoryToSave != null && directoryToSave.equals(NULL_AS_STRING) ? null : directoryToSave;
            final String passLocal = pass != null && pass.equals(NULL_AS_STRING) ? null : pass;
            final String senderSignCertificateLocal =
                    senderSignCertificate != null && senderSignCertificate.equals(NULL_AS_STRING) ? null : senderSignCertificate;
            final String senderExchCertificateLocal =
                    senderExchCertificate != null && senderExchCertificate.equals(NULL_AS_STRING) ? null : senderExchCertificate;

            informationString = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                    public String run() {
                        try {
                            byte[] fileData = fileHelper.loadData(filePathLocal);
                            VistaMessage vistaMessage = new VistaMessage(fileData);
                            StringBuilder stringBuilder = new StringBuilder();


                            switch (informationTypeLocal) {
                                // информация о сообщении
                                case 0: {
                                    stringBuilder.append(vistaMessage.getTitleMessage()).append(COLUMN_SEPARATOR);

                                    final String binaryString = Integer.toBinaryString(vistaMessage.getArchType());
                                    final byte requiredLength = 6;

                                    char[] zeroArray = new char[requiredLength - binaryString.length()];
                                    Arrays.fill(zeroArray, '0');
                                    stringBuilder.append(new String(zeroArray));
                                    stringBuilder.append(binaryString).append(COLUMN_SEPARATOR);
                                    stringBuilder.append(vistaMessage.getSignSenderName()).append(COLUMN_SEPARATOR);
                                    SignerInformation signerInformation = vistaMessage.getSignerInfo();

                                    stringBuilder.append(UtilCM.array2hex(signerInformation.getSID().getSerialNumber().toByteArray()))
                                            .append(COLUMN_SEPARATOR);
                                    stringBuilder.append(vistaMessage.getEnvelopedData().getExchSenderName()).append(COLUMN_SEPARATOR);
                                    stringBuilder.append(UtilCM.array2hex(vistaMessage.getEnvelopedData().getExchSenderSn())).append(COLUMN_SEPARATOR);

                                    List<X509Name> names = vistaMessage.getEnvelopedData().getRecipientsNames();
                                    for (int i = 0; i < names.size(); i++) {
                                        stringBuilder.append(names.get(i));

                                        if ((i + 1) < names.size()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                    stringBuilder.append(COLUMN_SEPARATOR);
                                    List<BigInteger> serialNumbers = vistaMessage.getEnvelopedData().getRecipientsSerialNumbers();
                                    for (int i = 0; i < serialNumbers.size(); i++) {
                                        stringBuilder.append(UtilCM.array2hex(serialNumbers.get(i).toByteArray()));

                                        if ((i + 1) < serialNumbers.size()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                    stringBuilder.append(COLUMN_SEPARATOR);
                                    int fCount = vistaMessage.getVistaFileCount();
                                    stringBuilder.append(fCount).append(COLUMN_SEPARATOR);
                                    for (int i = 0; i < fCount; i++) {
                                        stringBuilder.append(vistaMessage.getVistaFileName(i));

                                        if ((i + 1) < fCount) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                    break;
                                }
                                // извлечение файлов с проверкой подписи и расшифровкой
                                case 2: {
                                    Map<String, String> params = new TreeMap<String, String>();
                                    params.put("reader", readerLocal);
                                    params.put("algorithm", "gost");
                                    CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    // сообщение подписано
                                    if (vistaMessage.isMessageType(VistaMessage.SIGNED)) {
                                        if (senderSignCertificateLocal == null) {
                                            throw new RuntimeCryptoException("Certificate for signature must be passed");
                                        }
                                        byte[] senderSignCertBytes = UtilCM.getCertificateBlob(Base64.decode(senderSignCertificateLocal));
                                        X509Certificate x509signCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(senderSignCertBytes));
                                        boolean result = vistaMessage.verifySign(x509signCert);
                                        stringBuilder.append(result).append(COLUMN_SEPARATOR);
                                    } else {
                                        stringBuilder.append("none").append(COLUMN_SEPARATOR);
                                    }
                                    stringBuilder.append(vistaMessage.getVistaFileCount()).append(COLUMN_SEPARATOR);
                                    X509Certificate x509exchCert = null;
                                    // сообщение зашифровано
                                    if (vistaMessage.isMessageType(VistaMessage.ENCRYPTED)) {
                                        if (senderExchCertificateLocal == null) {
                                            throw new RuntimeCryptoException("Certificate for keyexchange must be passed");
                                        }
                                        byte[] senderExchCertBytes = UtilCM.getCertificateBlob(Base64.decode(senderExchCertificateLocal));
                                        x509exchCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(senderExchCertBytes));
                                    }
                                    FileHelper fileHelper = new FileHelper();
                                    for (int i = 0; i < vistaMessage.getVistaFileCount(); i++) {
                                        byte[] data = null;
                                        if (vistaMessage.isMessageType(VistaMessage.ENCRYPTED)) {
                                            data = vistaMessage.getDecryptedFile(cryptoObject, passLocal, x509exchCert, i);
                                        } else {
                                            data = vistaMessage.getFile(i);
                                        }
                                        String path = String.format("%s%s%s", directoryToSaveLocal, File.separator, vistaMessage.getVistaFileName(i));
                                        checkPathInsideDirectory(directoryToSaveLocal, path);
                                        stringBuilder.append(path);
                                        if ((i + 1) < vistaMessage.getVistaFileCount()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                        fileHelper.saveData(data, path);
                                    }
                                    break;
                                }
                                default: {
                                    throw new RuntimeCryptoException(String.format("Unknown information type: '%d'", informationTypeLocal));
                                }
                            }
                            return stringBuilder.toString();
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot parse Vista message. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            informationString = null;
        }
        return informationString;
    }

    private static void checkPathInsideDirectory(String directory, String path) throws IOException {
        String basePath = new File(directory + File.separator).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = new File(path).getCanonicalPath();
        if (!filePath.startsWith(prefix)) {
            throw new RuntimeCryptoException("Illegal file name: " + path);
        }
    }

    /**
     * Позволяет конвертировать двоичные данные в 16-ичное представление
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param binInBase64 данные в base64
     * 
     * @return строка, в которой данные представлены в 16-ичной системе
     *
     */
    public String binToHex(String binInBase64) {
        String binAsString;
        try {
            lastError = "";
            final String binInBase64Local = binInBase64 != null && binInBase64.equals(NULL_AS_STRING) ? null : binInBase64;
            if (binInBase64Local == null) {
                throw new JCEHardwareException("binInBase64 cannot be null");
            }
            byte[] bin = Base64.decode(binInBase64Local);
            binAsString = UtilCM.array2hex(bin);
        } catch(Throwable e) {
            lastError = "Cannot convert bin to hex. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            binAsString = null;
        }
        return binAsString;
    }

    /**
     * Преобразует данные при помощи UtilCM.reverseParts. Длина данных должна быть четной.
     *
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param binInBase64 данные в base64
     * 
     * @return преобразованные данные в base64
     *
     */
    public String invertParts(String binInBase64) {
        String invertedPartsAsString;
        try {
            lastError = "";
            final String binInBase64Local = binInBase64 != null && binInBase64.equals(NULL_AS_STRING) ? null : binInBase64;
            if (binInBase64Local == null) {
                throw new JCEHardwareException("binInBase64 cannot be null");
            }
            byte[] bin = Base64.decode(binInBase64Local);
            if (bin.length % 2 != 0) {
                throw new RuntimeException("Bad binInBase64 length");
            }

            byte[] invertedParts = UtilCM.reverseParts(bin, 0);
            invertedPartsAsString = new String(Base64.encode(invertedParts));
        } catch(Throwable e) {
            lastError = "Cannot invert parts. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            invertedPartsAsString = null;
        }
        return invertedPartsAsString;
    }

    /**
     * Позволяет проверить наличие и возможность загрузки PKCS#11 драйвера
     * 
     * Если в процессе выполнения метода случилась ошибка, то пустой аргумент вернется в метод, который его вызвал.
     * В этом случае текст ошибки можно получить через обращение к методу *getLastError.
     * 
     * @param pkcs11ModulePath путь к драйверу
     * 
     * @return да или нет
     */
    public boolean checkPkcs11ModuleExistence(String pkcs11ModulePath) {
        boolean result;
        try {
            lastError = "";
            final String pkcs11ModulePathLocal = pkcs11ModulePath != null && pkcs11ModulePath.equals(NULL_AS_STRING) ? null : pkcs11ModulePath;

            result = AccessController.doPrivileged(
                new PrivilegedAction<Boolean>() {
                    public Boolean run() {
                        try {
                            String javaVersion = System.getProperty("java.version");
                            Class pkcs11Class = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
                            if (javaVersion.startsWith("1.5.")) {
                                Method getInstanceMethod = pkcs11Class.getDeclaredMethod(
                                        "getInstance", String.class, CK_C_INITIALIZE_ARGS.class, boolean.class
                                );
                                getInstanceMethod.invoke(null, pkcs11ModulePathLocal, null, false);
                            } else {
                                Method getInstanceMethod = pkcs11Class.getDeclaredMethod(
                                        "getInstance", String.class, String.class, CK_C_INITIALIZE_ARGS.class, boolean.class
                                );
                                getInstanceMethod.invoke(null, pkcs11ModulePathLocal, "C_GetFunctionList", null, false);
                            }
                            return true;
                        } catch(Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                }
            );
        } catch(Throwable e) {
            lastError = "Cannot check driver existence. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
