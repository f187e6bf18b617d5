/*
 * Builds and parses Vista message files. A sender first calls the list constructor, which creates
 * the envelope and a random content key when there are recipients. Files passed to addVistaFile
 * are then encrypted at once, and generateVistaMessage encodes everything and, if asked, signs it
 * on the token. The byte-array constructor parses such a file. verifySign and getDecryptedFile
 * then use the signer info, the content bytes and the envelope that were parsed. Files must be
 * added after construction, and the SIGNED flag is set only while generating.
 */
package kz.prilano.hardware.vista;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.cms.Pkcs7Data;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.x509.X509CertificateDataExtractor;
import kz.prilano.hardware.x509.X509InstanceGetter;

/**
 * Сообщение Vista: CMS ContentInfo, SignedData при подписи или data, с содержимым (DER)
 * SEQUENCE { reference, title, priority, archType, [0] envelope OPTIONAL, SEQUENCE OF файлов
 * SEQUENCE { name, data } }. archType: бит 1 - зашифровано, бит 2 - подписано. Файлы шифруются
 * ГОСТ 28147-89 (CFB) на случайном ключе; конверт: SEQUENCE { имя и серийный номер сертификата
 * обмена отправителя, IV, SEQUENCE OF получателей SEQUENCE { имя, серийный номер, UKM, ключ,
 * зашифрованный ГОСТ 28147-89 на ключе согласования makeDH } }.
 */
public class VistaMessage {
    /**
     * Bit flags combined in archType and tested by isMessageType. For example, archType 3 is both
     * encrypted and signed.
     */
    public static final byte ENCRYPTED = 1;
    public static final byte SIGNED = 2;

    private String reference;
    private String title;
    private int priority;
    private int archType;
    private EnvelopedData envelopedData;
    /**
     * fileNames and files are parallel lists, where index i names and holds the same file.
     */
    private List<String> fileNames = new ArrayList<String>();
    private List<byte[]> files = new ArrayList<byte[]>();
    /**
     * 32 random bytes, set only when the list constructor has recipients. It goes into the file
     * only in wrapped form, once per recipient.
     */
    private byte[] contentKey;
    /**
     * signerInfo and signSenderName are set only when a signed file is parsed.
     */
    private SignerInformation signerInfo;
    private String signSenderName;
    /**
     * The exact DER bytes that are signed and parsed. verifySign needs the same bytes.
     */
    private byte[] content;

    /**
     * Конверт: кто зашифровал сообщение и для кого.
     */
    public static class EnvelopedData {
        private X509Name exchSenderName;
        private BigInteger exchSenderSn;
        private byte[] iv;
        /**
         * These four lists are parallel, one entry per recipient. toASN1 and getDecryptedFile
         * index them together, so they must stay the same length.
         */
        private List<X509Name> recipientsNames = new ArrayList<X509Name>();
        private List<BigInteger> recipientsSerialNumbers = new ArrayList<BigInteger>();
        private List<byte[]> ukms = new ArrayList<byte[]>();
        private List<byte[]> encryptedKeys = new ArrayList<byte[]>();

        public String getExchSenderName() {
            return exchSenderName.toString();
        }

        public byte[] getExchSenderSn() {
            return exchSenderSn.toByteArray();
        }

        public List<X509Name> getRecipientsNames() {
            return recipientsNames;
        }

        public List<BigInteger> getRecipientsSerialNumbers() {
            return recipientsSerialNumbers;
        }

        /**
         * The field order here must match the positions 0 to 3 that the parsing constructor reads.
         */
        DERSequence toASN1() {
            ASN1EncodableVector recipients = new ASN1EncodableVector();
            for (int i = 0; i < recipientsNames.size(); i++) {
                recipients.add(sequence(recipientsNames.get(i), new DERInteger(recipientsSerialNumbers.get(i)),
                        new DEROctetString(ukms.get(i)), new DEROctetString(encryptedKeys.get(i))));
            }
            return sequence(exchSenderName, new DERInteger(exchSenderSn), new DEROctetString(iv), new DERSequence(recipients));
        }

        /**
         * Reads by position: sender name, sender serial, IV, then recipients with name, serial,
         * UKM and wrapped key.
         */
        EnvelopedData(ASN1Sequence sequence) {
            exchSenderName = X509Name.getInstance(sequence.getObjectAt(0));
            exchSenderSn = DERInteger.getInstance(sequence.getObjectAt(1)).getValue();
            iv = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
            for (Enumeration e = ASN1Sequence.getInstance(sequence.getObjectAt(3)).getObjects(); e.hasMoreElements(); ) {
                ASN1Sequence recipient = ASN1Sequence.getInstance(e.nextElement());
                recipientsNames.add(X509Name.getInstance(recipient.getObjectAt(0)));
                recipientsSerialNumbers.add(DERInteger.getInstance(recipient.getObjectAt(1)).getValue());
                ukms.add(ASN1OctetString.getInstance(recipient.getObjectAt(2)).getOctets());
                encryptedKeys.add(ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets());
            }
        }

        /**
         * Used by the sending constructor, which fills the fields directly.
         */
        EnvelopedData() {
        }
    }

    private static DERSequence sequence(DEREncodable... items) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (DEREncodable item : items) {
            vector.add(item);
        }
        return new DERSequence(vector);
    }

    private static X509Certificate certificate(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    private static X509Name subject(X509Certificate certificate) throws Exception {
        // The principal's DER encoding is parsed back into an X509Name, so subjects compare equal
        // to names read from an envelope in getDecryptedFile.
        return X509Name.getInstance(ASN1Object.fromByteArray(certificate.getSubjectX500Principal().getEncoded()));
    }

    /** The certificate's key as the token reports keys */
    private static byte[] publicKey(X509Certificate certificate) throws Exception {
        // The key in the form that makeDH takes for the other party.
        return new X509CertificateDataExtractor().getPublicKey(
                new X509InstanceGetter().getX509CertificateStructureInstance(certificate.getEncoded()));
    }

    /** The key pair of the object with its certificate */
    private static JCEKeyPair keyPair(CryptoObject cryptoObject, String name, String pass) {
        // Returns the first listed pair whose private key has this name and that has a
        // certificate. Pairs without a certificate are skipped.
        for (JCEKeyPair keyPair : Collections.list(cryptoObject.getKeyList(pass))) {
            if (keyPair.getPrivateKey().getName().equals(name) && keyPair.getCertBlob() != null) {
                return keyPair;
            }
        }
        throw new IllegalArgumentException("Object '" + name + "' with a certificate was not found");
    }

    /** ГОСТ 28147-89: ключ - ECB, файлы - CFB */
    private static byte[] gost(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        // A null iv selects plain block mode for wrapping the content key. The 32-byte key is
        // exactly four 8-byte blocks, so no padding is needed. A non-null iv selects CFB with
        // 64-bit feedback for files. The boolean picks the direction, so one routine serves both
        // sides.
        BufferedBlockCipher cipher = new BufferedBlockCipher(iv == null ? new GOST28147Engine() : new CFBBlockCipher(new GOST28147Engine(), 64));
        cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal writes out any bytes still buffered after processBytes.
        cipher.doFinal(out, length);
        return out;
    }

    /**
     * Новое сообщение; при получателях файлы шифруются для них на ключе согласования с объектом
     * обмена отправителя.
     */
    public VistaMessage(String title, byte priority, List<X509Certificate> recipientExchCerts, CryptoObject cryptoObject,
            String senderExchObjectName, String pass) throws Exception {
        // Each new message gets a fresh random reference.
        this.reference = UUID.randomUUID().toString();
        this.title = title;
        this.priority = priority;
        // With no recipients the message stays plain: there is no envelope and no content key, and
        // addVistaFile stores data as given.
        if (recipientExchCerts == null || recipientExchCerts.isEmpty()) {
            return;
        }
        SecureRandom random = new SecureRandom();
        JCEKeyPair sender = keyPair(cryptoObject, senderExchObjectName, pass);
        X509Certificate senderCert = certificate(sender.getCertBlob());
        envelopedData = new EnvelopedData();
        // The sender's exchange certificate name and serial go into the envelope, so a recipient
        // knows which certificate to pass as senderExchCert.
        envelopedData.exchSenderName = subject(senderCert);
        envelopedData.exchSenderSn = senderCert.getSerialNumber();
        // One random IV is shared by every file in the message.
        envelopedData.iv = new byte[8];
        random.nextBytes(envelopedData.iv);
        // One content key serves all files and all recipients.
        contentKey = new byte[32];
        random.nextBytes(contentKey);
        for (X509Certificate recipient : recipientExchCerts) {
            // A fresh UKM for each recipient is stored in clear, so the recipient can derive the
            // same key-encryption key.
            byte[] ukm = new byte[8];
            random.nextBytes(ukm);
            envelopedData.recipientsNames.add(subject(recipient));
            envelopedData.recipientsSerialNumbers.add(recipient.getSerialNumber());
            envelopedData.ukms.add(ukm);
            // The key-encryption key comes from makeDH with the sender's private key, the
            // recipient's public key and the UKM. It wraps the content key in block mode, with no
            // IV.
            envelopedData.encryptedKeys.add(gost(true, cryptoObject.makeDH(sender.getPrivateKey(), publicKey(recipient), ukm), null, contentKey));
        }
        archType |= ENCRYPTED;
    }

    /**
     * Сообщение, прочитанное из файла.
     */
    public VistaMessage(byte[] data) throws Exception {
        // Parsing accepts either a SignedData or a plain data ContentInfo, as written by
        // generateVistaMessage.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(data));
        if (contentInfo.getContentType().equals(CMSObjectIdentifiers.signedData)) {
            CMSSignedData signedData = new CMSSignedData(contentInfo);
            // The encapsulated content is kept, because verifySign checks the signature over these
            // bytes.
            content = (byte[]) signedData.getSignedContent().getContent();
            // Only the first signer is read.
            signerInfo = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
            CertStore store = signedData.getCertificatesAndCRLs("Collection", (String) null);
            // The signer's subject is taken from the first embedded certificate that matches the
            // signer ID. generateVistaMessage embeds exactly that certificate.
            signSenderName = subject((X509Certificate) store.getCertificates(signerInfo.getSID()).iterator().next()).toString();
        } else {
            content = ASN1OctetString.getInstance(contentInfo.getContent()).getOctets();
        }
        ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Object.fromByteArray(content));
        reference = DERUTF8String.getInstance(sequence.getObjectAt(0)).getString();
        title = DERUTF8String.getInstance(sequence.getObjectAt(1)).getString();
        priority = DERInteger.getInstance(sequence.getObjectAt(2)).getValue().intValue();
        archType = DERInteger.getInstance(sequence.getObjectAt(3)).getValue().intValue();
        // The envelope is optional, so the file list is at index 4 or 5.
        int next = 4;
        if (sequence.getObjectAt(next) instanceof ASN1TaggedObject) {
            // Explicit tagging matches the DERTaggedObject(true, 0, ...) that generateVistaMessage
            // writes.
            envelopedData = new EnvelopedData(ASN1Sequence.getInstance((ASN1TaggedObject) sequence.getObjectAt(next++), true));
        }
        for (Enumeration e = ASN1Sequence.getInstance(sequence.getObjectAt(next)).getObjects(); e.hasMoreElements(); ) {
            ASN1Sequence file = ASN1Sequence.getInstance(e.nextElement());
            fileNames.add(DERUTF8String.getInstance(file.getObjectAt(0)).getString());
            // Files stay as stored, still encrypted for encrypted messages. getDecryptedFile
            // decrypts them on demand.
            files.add(ASN1OctetString.getInstance(file.getObjectAt(1)).getOctets());
        }
    }

    public void addVistaFile(String name, byte[] data) throws Exception {
        fileNames.add(name);
        // Uses the content key and IV from the sending constructor. The order of calls is the
        // order of files in the message.
        files.add(envelopedData == null ? data : gost(true, contentKey, envelopedData.iv, data));
    }

    /**
     * Файл сообщения; подписывается объектом отправителя, если он указан.
     */
    public byte[] generateVistaMessage(CryptoObject cryptoObject, String senderSignObjectName, String senderExchObjectName,
            String pass) throws Exception {
        // The flag is set before archType is encoded, so it is part of the signed content.
        if (senderSignObjectName != null) {
            archType |= SIGNED;
        }
        ASN1EncodableVector fileItems = new ASN1EncodableVector();
        for (int i = 0; i < files.size(); i++) {
            fileItems.add(sequence(new DERUTF8String(fileNames.get(i)), new DEROctetString(files.get(i))));
        }
        ASN1EncodableVector items = new ASN1EncodableVector();
        items.add(new DERUTF8String(reference));
        // A null title is written as an empty string.
        items.add(new DERUTF8String(title == null ? "" : title));
        items.add(new DERInteger(priority));
        items.add(new DERInteger(archType));
        if (envelopedData != null) {
            // The envelope is written under explicit tag [0], so the parser can tell it apart from
            // the file list that follows.
            items.add(new DERTaggedObject(true, 0, envelopedData.toASN1()));
        }
        items.add(new DERSequence(fileItems));
        // The content is kept, and these are the bytes that get signed.
        content = new DERSequence(items).getDEREncoded();
        if (senderSignObjectName == null) {
            // Unsigned messages are wrapped as a data ContentInfo.
            return new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)).getDEREncoded();
        }
        JCEKeyPair signer = keyPair(cryptoObject, senderSignObjectName, pass);
        X509Certificate signerCert = certificate(signer.getCertBlob());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer's certificate is embedded, so a reader can find the signer's name without
        // having the certificate beforehand.
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(signerCert))));
        // The digest is GOST R 34.11.
        generator.addSigner(signer.getPrivateKey(), signerCert, CMSSignedDataGenerator.DIGEST_GOST3411G);
        // true encapsulates the content in the SignedData. JCESignature does the signing on the
        // token with the named private key.
        return generator.generate(new CMSProcessableByteArray(content), true,
                new JCESignature(cryptoObject, signer.getPrivateKey())).getEncoded();
    }

    public String getReference() {
        return reference;
    }

    public String getTitleMessage() {
        return title;
    }

    public int getArchType() {
        return archType;
    }

    public boolean isMessageType(byte type) {
        // True if any bit of type is set in archType.
        return (archType & type) != 0;
    }

    public String getSignSenderName() {
        return signSenderName;
    }

    public SignerInformation getSignerInfo() {
        return signerInfo;
    }

    public EnvelopedData getEnvelopedData() {
        return envelopedData;
    }

    public int getVistaFileCount() {
        return files.size();
    }

    public String getVistaFileName(int i) {
        return fileNames.get(i);
    }

    public byte[] getFile(int i) {
        return files.get(i);
    }

    /**
     * Подпись, проверенная сертификатом
     */
    public boolean verifySign(X509Certificate certificate) throws Exception {
        // Checks against the content bytes kept by the parsing constructor.
        return Pkcs7Data.verify(signerInfo, certificate, new CMSProcessableByteArray(content));
    }

    /**
     * Файл, расшифрованный ключом согласования объекта получателя на устройстве с ключом отправителя.
     */
    public byte[] getDecryptedFile(CryptoObject cryptoObject, String pass, X509Certificate senderExchCert, int i) throws Exception {
        // The caller supplies the sender's exchange certificate; this method does not compare it
        // with the sender name and serial in the envelope.
        byte[] senderKey = publicKey(senderExchCert);
        for (JCEKeyPair keyPair : Collections.list(cryptoObject.getKeyList(pass))) {
            if (keyPair.getCertBlob() == null) {
                continue;
            }
            // Each token key with a certificate is tried against every recipient entry. The first
            // match on both subject and serial number wins.
            X509Certificate cert = certificate(keyPair.getCertBlob());
            X509Name name = subject(cert);
            for (int r = 0; r < envelopedData.recipientsNames.size(); r++) {
                if (envelopedData.recipientsNames.get(r).equals(name)
                        && envelopedData.recipientsSerialNumbers.get(r).equals(cert.getSerialNumber())) {
                    // The mirror of the sending side: the recipient's private key with the
                    // sender's public key and the same UKM.
                    byte[] keyEncryptionKey = cryptoObject.makeDH(keyPair.getPrivateKey(), senderKey, envelopedData.ukms.get(r));
                    // Unwraps the content key in block mode, with no IV.
                    byte[] key = gost(false, keyEncryptionKey, null, envelopedData.encryptedKeys.get(r));
                    // Decrypts file i in CFB with the shared IV.
                    return gost(false, key, envelopedData.iv, files.get(i));
                }
            }
        }
        // Reached when no key on the device matches any recipient in the envelope.
        throw new IllegalArgumentException("No recipient's key on the device");
    }
}
