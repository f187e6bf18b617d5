/*
 * Implements the Gamma JCE device operations for KzToken through a TokenKzToken session on the
 * reader named in the PcscParam passed to init. The card keeps a container file that maps key
 * names to one-byte ids. Each key operation clears mapKeyFile, loads that file into it, resolves
 * the key name to its id, verifies the PIN with the given password and then sends the key command.
 * The container is written back only when names are added or removed. A failing status in the
 * inherited responceCard field becomes a CardException, which the catch blocks rethrow wrapped in
 * JCEHardwareException; createKey and getKeyList instead treat a missing container as an empty
 * one.
 */
package kz.prilano.hardware.crypto.pcsc.kztoken;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.CardException;

import kz.prilano.hardware.core.file.FileHelper;
import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;
import kz.prilano.hardware.crypto.pcsc.exception.PcscException;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.jce.param.PcscParam;
import kz.prilano.hardware.util.UtilCM;

/**
 * Класс KzToken для JCE Gamma
 */
public class KzTokenGammaObject extends PcscGammaObject {

    /** Интерфейс для общения с смарт картой */
    private TokenKzToken tokenKzToken;
    
    /** Объект для сопоставления ключевых контейнеров */
    private KzTokenMapKeyFile mapKeyFile = new KzTokenMapKeyFile();

    /**
     * Must run before the card operations, since it creates the tokenKzToken session they all use,
     * and it also checks the device version through checkLicense.
     */
    @Override
    public void init(CryptoParam param) {
        try {
            // Only a PcscParam carries the reader name; any other type, null included, fails here
            // and surfaces as JCEHardwareException.
            if (!(param instanceof PcscParam)) {
                throw new PcscException("Wrong parameter type");
            }
            this.param = (PcscParam)param;
            // The session has to exist before checkLicense, because that check sends a status
            // command through it; a version mismatch makes init fail.
            tokenKzToken = new TokenKzToken(this.param.getReaderName());
            checkLicense();
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        } catch (PcscException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public kz.prilano.hardware.jce.JCEKeyPair createKey(int algType, String name, String pass) {
        System.out.printf("Interface: APDU, PCSC. Device: %s. Method: createKey.\n", "KzToken");
        JCEKeyPair ret = null;
        try {
            //Очищаем memory по сопоставлению id и keyname
            mapKeyFile.clear();
            //Проверяем наличие контейнера 
            responceCard = tokenKzToken.isContainer();
            // An absent container (any non-success status) leaves the map empty, so the first key
            // on a fresh token gets id 1. Otherwise the stored names are loaded, and the new key
            // takes the lowest free id from 1 to 249: with ids 1 and 3 stored it gets 2. A name
            // that already exists has its entry replaced by the new id.
            if (responceCard.getRetCode() == KzTokenErrorId.NO_ERROR) {
                //Получаем содержимое контейнера
                responceCard = tokenKzToken.readContainer();
                if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                    throw new CardException(Integer.toString(responceCard.getRetCode()));                
                }
                //Сохраняем контейнер в объекте для сопоставления                   
                mapKeyFile.addElements(responceCard.getData());
            }
            //Получаем уникальный id для контейнера
            byte newId = mapKeyFile.getUniqueElement();
            //Добавляем связку ID и имя контейнера, в memory
            mapKeyFile.addElement(name, newId);
            //Авторизация на устройстве
            responceCard = tokenKzToken.verifyPin((byte)0x02, pass);
            // The new name and id exist only in memory until the PIN passes; the container is then
            // written, and only after that is the key pair generated under the new id.
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));         
            }
            //Записываем новый контейнер в память целевого устройства
            responceCard = tokenKzToken.writeContainer(mapKeyFile.getElementsBuffer());
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));          
            }
            //Формируем ключевую пару
            responceCard = tokenKzToken.genKeyPair(algType, newId);
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));          
            }
            // The private key keeps the name and password rather than key material, so signature,
            // setCertificate and deleteKey later look the id up by name and verify the PIN again.
            // The public key is the genKeyPair reply passed through UtilCM.reverseParts.
            ret = new JCEKeyPair(
                    new GammaKzTokenPrivateKey(name, 
                                              pass, 
                                              (byte)algType), 
                    new GammaKzTokenPublicKey(name,
                                              UtilCM.reverseParts(responceCard.getData(), 0)));
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
        return ret;
    }

    @Override
    public byte[] signature(JCEPrivateKey privateKey, byte[] hash) {
        System.out.printf("Interface: APDU, PCSC. Device: %s. Method: signature.\n", "KzToken");
        byte[] ret = null;
        try {
            //Очищаем memory по сопоставлению id и keyname
            mapKeyFile.clear();
            //Получаем контейнер ключа
            responceCard = tokenKzToken.isContainer();
            // Unlike createKey, a missing container is an error here, because no key can then be
            // found by name.
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));                
            }
            //Получаем содержимое контейнера
            responceCard = tokenKzToken.readContainer();
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));               
            }
            //Сохраняем контейнер в объекте для сопоставления - id ключа для
            //доступа к ключу
            mapKeyFile.addElements(responceCard.getData());
            //Проверяем наличие id для имени контейнера
            if (!mapKeyFile.isNameExists(privateKey.getName())) {
                // An unknown name fails with IllegalArgumentException, which is not wrapped, and
                // no PIN is sent to the card.
                throw new IllegalArgumentException("Key not found: " + privateKey.getName());
            }
            //Авторизация на устройстве
            responceCard = tokenKzToken.verifyPin((byte)0x02, privateKey.getPass());
            // The signing command is sent only after the PIN passes; it addresses the key by the
            // id found in the container and passes the hash through UtilCM.inverseCopyByte.
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));          
            }
            //Подпись
            responceCard = tokenKzToken.signature(mapKeyFile.getIdElement(privateKey.getName()),
                                                  UtilCM.inverseCopyByte(hash, 0, hash.length));
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));          
            }
            // The signature bytes go through UtilCM.reverseParts, the same call applied to public
            // keys in createKey and getKeyList.
            ret = UtilCM.reverseParts(responceCard.getData(), 0);
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
        return ret;
    }

    @Override
    public Enumeration<JCEKeyPair> getKeyList(String pass) {
        System.out.printf("Interface: APDU, PCSC. Device: %s. Method: getKeyList.\n", "KzToken");
        List<JCEKeyPair> ret = new LinkedList<JCEKeyPair>();
        try {
            //Очищаем memory по сопоставлению id и keyname
            mapKeyFile.clear();
            //Проверяем наличие контейнера 
            responceCard = tokenKzToken.isContainer();
            if (responceCard.getRetCode() == KzTokenErrorId.NO_ERROR) {
                responceCard = tokenKzToken.readContainer();
                if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                    throw new CardException(Integer.toString(responceCard.getRetCode()));                
                }
                //Сохраняем контейнер в объекте для сопоставления - id ключа для
                //доступа к ключу
                mapKeyFile.addElements(responceCard.getData());
            }
            // Names come back in container order, because the map keeps insertion order; an absent
            // container gives an empty enumeration.
            Object[] names = mapKeyFile.getNamesElement();
            for (int i = 0; i < names.length; i++) {
                String name = (String)names[i];
                // Names whose key object is not on the card are skipped without error, so the
                // result can hold fewer keys than the container lists.
                if (tokenKzToken.isObjectExists(mapKeyFile.getIdElement(name), (short)0)) {
                    JCEKeyPair keyPair = new JCEKeyPair();
                    // The supplied password is stored in each private key without being checked;
                    // getKeyList sends no PIN, so a wrong password shows up only when the key is
                    // used later.
                    keyPair.setPrivateKey(new GammaKzTokenPrivateKey(name, 
                                                                    pass, 
                                                                    tokenKzToken.getKeyAlgID(mapKeyFile.getIdElement(name))));
                    //Получаем открытый ключ
                    responceCard = tokenKzToken.getPublicKey(mapKeyFile.getIdElement(name));
                    if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                        throw new CardException(Integer.toString(responceCard.getRetCode()));                  
                    }
                    keyPair.setPublicKey(new GammaKzTokenPublicKey(name,
                                                                   UtilCM.reverseParts(responceCard.getData(), 0)));
                    //Получаем сертификат, если он записан
                    if (tokenKzToken.isObjectExists(mapKeyFile.getIdElement(name), (short)2)) {
                        // Reached only when the existence check with selector 2 succeeds, so keys
                        // without that object are returned with no certificate blob.
                        responceCard = tokenKzToken.getCertificate(mapKeyFile.getIdElement(name));
                        if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                            throw new CardException(Integer.toString(responceCard.getRetCode()));                  
                        }
                        keyPair.setCertBlob(responceCard.getData());
                    }
                    ret.add(keyPair);
                }
            }
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }        
        // The collected pairs are turned into an array and wrapped by UtilCM.makeEnumeration.
        return UtilCM.makeEnumeration(ret.toArray());
    }

    @Override
    public void setCertificate(byte[] cert, JCEPrivateKey key) {
        System.out.printf("Interface: APDU, PCSC. Device: %s. Method: setCertificate.\n", "KzToken");
        try {
            // A key of any other class fails here with ClassCastException before the card is
            // contacted, and that exception is not wrapped in JCEHardwareException.
            GammaKzTokenPrivateKey privateKey = (GammaKzTokenPrivateKey)key;
            //Очищаем memory по сопоставлению id и keyname
            mapKeyFile.clear();
            //Получаем контейнер ключа
            responceCard = tokenKzToken.isContainer();                
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Получаем содержимое контейнера
            responceCard = tokenKzToken.readContainer();
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Сохраняем контейнер в объекте для сопоставления - id ключа для
            //доступа к ключу
            mapKeyFile.addElements(responceCard.getData());
            //Проверяем наличие id для имени контейнера
            if (!mapKeyFile.isNameExists(privateKey.getName())) {
                throw new IllegalArgumentException("Key not found: " + privateKey.getName());
            }  
            //Авторизация на устройстве
            responceCard = tokenKzToken.verifyPin((byte)0x02, key.getPass());
                         // After the PIN passes, the certificate is written under the id found for
                         // the key name; the container is not rewritten, since no names change.
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Загрузка сертификата
            responceCard = tokenKzToken.setCertificate(mapKeyFile.getIdElement(privateKey.getName()), cert);
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public void deleteKey(String name, String pass) {
        System.out.printf("Interface: APDU, PCSC. Device: %s. Method: deleteKey.\n", "KzToken");
        try {
            //Очищаем memory по сопоставлению id и keyname
            mapKeyFile.clear();
            //Проверяем наличие контейнера 
            responceCard = tokenKzToken.isContainer();
                         // A missing container is an error here, since there is no name to delete.
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            responceCard = tokenKzToken.readContainer();
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Сохраняем контейнер в объекте для сопоставления - id ключа для
            //доступа к ключу
            mapKeyFile.addElements(responceCard.getData());
            //Проверяем наличие id для имени контейнера
            if (!mapKeyFile.isNameExists(name)) {
                throw new IllegalArgumentException("Key not found: " + name);
            }
            //Авторизация на устройстве
            responceCard = tokenKzToken.verifyPin((byte)0x02, pass);
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Удаляем контейнер
            responceCard = tokenKzToken.delObject(mapKeyFile.getIdElement(name));
                         // The name is dropped from the map only after the card has deleted the
                         // key object. It must also be dropped before getElementsBuffer is called,
                         // or the rewritten container would still list it.
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
            //Удаляем связку в memory 
            mapKeyFile.delElement(name);
            //Формируем новый контейнер
            responceCard = tokenKzToken.writeContainer(mapKeyFile.getElementsBuffer());
                         if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                 throw new CardException(Integer.toString(responceCard.getRetCode()));                 
             }
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public boolean checkPassword(String pass) {
        boolean passwordCorrect = true;
        try {
            //Авторизация на КЗ токен
            responceCard = tokenKzToken.verifyPin((byte)0x02, pass);
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                // The result starts as true, so a success status keeps it. Only RT_SW_WRONG_PIN
                // turns it false, and any other error status still throws.
                if (responceCard.getRetCode() != KzTokenErrorId.RT_SW_WRONG_PIN) {
                    throw new CardException(Integer.toString(responceCard.getRetCode()));                
                }
                passwordCorrect = false;
            }
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
        return passwordCorrect;
    }

    @Override
    public void changePassword(String oldPass, String newPass) {
        try {
            //Авторизация на КЗ токен
            responceCard = tokenKzToken.verifyPin((byte)0x02, oldPass);
            // changePin is sent only after the old PIN verifies; if that check fails, the new PIN
            // never reaches the card.
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));                
            }
            //Изменение пароля
            responceCard = tokenKzToken.changePin((byte)0x02, newPass);
            if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));                
            }           
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public boolean checkLicense() {
        try {
            //Получаем информацию по версии устройства
            responceCard = tokenKzToken.getStatus();
                        if (responceCard.getRetCode() != 0x9000) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));                   
            }
            byte[] data = responceCard.getData();
            // Both version parts come from the second byte of the status reply: the high nibble
            // gives the major number and the low nibble the minor. For example, 0x14 gives hId
            // 0x10/16 = 1 and lId 4, which is version 1.4.
            byte hId = data[1];
            byte lId = data[1];
            hId = (byte) (hId & 0xF0);
            hId /= 16;
            lId = (byte) (lId & 0x0F);
            //Получаем версию поддерживаемого устройства, из файла в ресурсах
            //проекта
            FileHelper fileHelper = new FileHelper();
            // Zero for both parts marks that no usable version was read, and the default check
            // below relies on it.
            int devMajor = 0, devMinor = 0;
            try {
                String buff = fileHelper.readResource("/kz/prilano/hardware/crypto/pcsc/kztoken/", "device.info");
                //Производим декодировку в читаемый формат
                StringBuilder stringBuilder = new StringBuilder();
                // Each character of the resource text is replaced by the character at the same
                // position in base, so c_d becomes 2.3. Any character that is not in coding aborts
                // the read.
                String coding = "_abcdefghij";
                String base = ".0123456789";
                for (int i = 0; i < buff.length(); i++) {
                    int res = coding.indexOf(buff.charAt(i));
                    if (res == -1) {
                        throw new RuntimeException("Bad device version");
                    }
                    stringBuilder.append(base.charAt(res));
                }
                String[] version = stringBuilder.toString().split("\\.");
                // Anything other than exactly two dot-separated parts leaves both values at zero.
                // So does any Throwable from reading or parsing, such as a non-numeric part,
                // because it is caught, printed and reset.
                if (version.length == 2) {
                    devMajor = Integer.valueOf(version[0]);
                    devMinor = Integer.valueOf(version[1]);
                }
            } catch (Throwable e) {
                devMajor = devMinor = 0;
                e.printStackTrace();
            }           
            // The default is also chosen when the resource decodes to 0.0, because only the two
            // parsed values are tested.
            if (devMajor == 0 && devMinor == 0) {
                //Будет использована версия по умолчанию
                devMajor = 1;
                devMinor = 4;
                System.out.printf("Default version of supported device will be used. Default version: %d.%d\n", devMajor, devMinor);
            }
            //Сравниваем требуемую версию с версией устройства
            if ((hId != devMajor) || (lId != devMinor)) {
                // The device must match both parts exactly. This exception is unchecked, so the
                // CardException handler below does not catch it.
                throw new JCEHardwareException(String.format("Device with version %d.%d not supported. "
                        + "Supported version: %d.%d", hId, lId, devMajor, devMinor));
            }
            return true;
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public int getFreeMemorySize() {
        throw new RuntimeException("Get memory method not implemented for KzToken");
    }

    @Override
    public String getSerialNumber() {
        try {
            //Получаем серийный номер устройства
            responceCard = tokenKzToken.getSerial();
                        if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));                   
            }
            // The serial number is the hex text of the whole getSerial reply data.
            return UtilCM.array2hex(responceCard.getData(), 0, responceCard.getData().length);
        } catch (CardException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    @Override
    public byte[] makeDH(JCEPrivateKey privateKey, byte[] publicKey, byte[] ukm) {
        throw new RuntimeException("Get DH key method not implemented for KzToken");
    }
}
