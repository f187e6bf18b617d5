package kz.prilano.hardware.crypto.params;

import kz.prilano.hardware.jce.param.PKCS11Param;

/**
 * Параметры криптоустройства
 *
 */
public class DeviceParameter
{
    /** Имя ридера */
    private String readerName;
    /** true - устройство поддерживает ГОСТ */
    private boolean isGost = false;
    /** Наименование устройства поддерживающего ГОСТ */
    private String gostDeviceName;
    /** true - устройство поддерживается */
    private boolean isGostDeviceSupported = true;
    /** true - устройство поддерживает RSA */
    private boolean isRsa = false;
    /** Наименование устройства поддерживающего RSA */
    private String rsaDeviceName;
    /** true - устройство поддерживается */
    private boolean isRsaDeviceSupported = true;


    /**
     * Конструктор по умолчанию
     */
    public DeviceParameter()
    {
    }

    /**
     * Получить имя ридера
     * @see #readerName
     * @return имя ридера
     */
    public String getReaderName()
    {
        return readerName;
    }

    /**
     * Установить имя ридера
     * @see #readerName
     * @param readerName имя ридера
     */
    public void setReaderName(String readerName)
    {
        this.readerName = readerName;
    }

    /**
     * Получить признак поддержки устрйоством ГОСТ
     * @see #isGost
     * @return true - устройство поддерживает ГОСТ
     */
    public boolean isGost()
    {
        return isGost;
    }

    /**
     * Установить признак поддержки устрйоством ГОСТ
     * @see #isGost
     * @param gost true - устройство поддерживает ГОСТ
     */
    public void setGost(boolean gost)
    {
        isGost = gost;
    }

    /**
     * Получить наименование устройства, поддерживающего ГОСТ
     * @see #gostDeviceName
     * @return наименование устройства, поддерживающего ГОСТ
     */
    public String getGostDeviceName()
    {
        return gostDeviceName;
    }

    /**
     * Установить наименование устройства, поддерживающего ГОСТ
     * @see #gostDeviceName
     * @param gostDeviceName наименование устройства, поддерживающего ГОСТ
     */
    public void setGostDeviceName(String gostDeviceName)
    {
        this.gostDeviceName = gostDeviceName;
    }

    /**
     * @return the isGostDeviceSupported
     * @see #isGostDeviceSupported
     */
    public boolean isGostDeviceSupported()
    {
        // Defaults to true. DeviceList clears it only when a trial init of the detected device
        // fails, while isGost stays true.
        return isGostDeviceSupported;
    }

    /**
     * @param isGostDeviceSupported the isGostDeviceSupported to set
     * @see #isGostDeviceSupported
     */
    public void setGostDeviceSupported(boolean isGostDeviceSupported)
    {
        this.isGostDeviceSupported = isGostDeviceSupported;
    }


    /**
     * Получить признак поддержки устрйоством RSA
     * @see #isRsa
     * @return true - устройство поддерживает RSA
     */
    public boolean isRsa()
    {
        return isRsa;
    }

    /**
     * Установить признак поддержки устрйоством RSA
     * @see #isRsa
     * @param rsa true - устройство поддерживает RSA
     */
    public void setRsa(boolean rsa)
    {
        isRsa = rsa;
    }

    /**
     * Получить наименование устройства, поддерживающего RSA
     * @see #rsaDeviceName
     * @return наименование устройства, поддерживающего RSA
     */
    public String getRsaDeviceName()
    {
        return rsaDeviceName;
    }

    /**
     * Установить наименование устройства, поддерживающего RSA
     * @see #rsaDeviceName
     * @param rsaDeviceName наименование устройства, поддерживающего RSA
     */
    public void setRsaDeviceName(String rsaDeviceName)
    {
        this.rsaDeviceName = rsaDeviceName;
    }

    /**
     * @return the isRsaDeviceSupported
     * @see #isRsaDeviceSupported
     */
    public boolean isRsaDeviceSupported()
    {
        // Defaults to true and is cleared only when a trial init fails, while isRsa stays true.
        return isRsaDeviceSupported;
    }

    /**
     * @param isRsaDeviceSupported the isRsaDeviceSupported to set
     * @see #isRsaDeviceSupported
     */
    public void setRsaDeviceSupported(boolean isRsaDeviceSupported)
    {
        this.isRsaDeviceSupported = isRsaDeviceSupported;
    }

    
    /**
     * Имется ли в устройстве метод шифрования
     * @param algorithm метод шифрования
     * @return признак наличия метода шифрования
     */
    public boolean isHaveDevice(String algorithm)
    {
        // algorithm must be non-null. Only the exact lowercase "gost" or "rsa" can return true;
        // any other value gives false.
        if (algorithm.equals("gost") && isGost)
        {
            return true;
        }
        if (algorithm.equals("rsa") && isRsa)
        {
            return true;
        }
        return false;
    }

    /**
     * Получить имя библиотеки
     * @return имя библиотеки
     */
    public String getLibraryName()
    {
        // When both flags are set, the RSA device decides. For example, isRsa with rsaDeviceName
        // "RuToken" gives RUTOKEN_PKCS11_LIB_RSA_NAME even if a GOST device was also found.
        String libraryName = null;
        if (isRsa)
        {
            if (rsaDeviceName.equals("JaCarta"))
            {
                libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            }
            else if (rsaDeviceName.equals("JavaToken"))
            {
                libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            }
            else if (rsaDeviceName.equals("RuToken"))
            {
                libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            }
            else if ( rsaDeviceName.equals("KzToken") )
            {
                libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }
        else
        {
            // The GOST names found by applet select ("GammaJaCarta", "JavaToken",
            // "AladdinJaCarta") have no library here and give null. Note that "JavaToken" maps to
            // a library only on the RSA side.
            if (gostDeviceName.equals("JaCartaToken"))
            {
                libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            }
            else if (gostDeviceName.equals("SafeNetToken"))
            {
                libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            }
            else if (gostDeviceName.equals("RuToken"))
            {
                libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
            }
            else if( gostDeviceName.equals("KzToken") )
            {
                libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }
        return libraryName;
    }

    /**
     * Получить имя библиотеки
     * @param alg вид алгоритма
     * @return имя библиотеки
     */
    public String getLibraryName(String alg)
    {
        String libraryName = null;
        // Only the exact string "rsa" picks the RSA branch. Any other value, including "gost",
        // reads gostDeviceName.
        if (alg.equals("rsa"))
        {
            if (rsaDeviceName.equals("JaCarta"))
            {
                libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            }
            else if (rsaDeviceName.equals("JavaToken"))
            {
                libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            }
            else if (rsaDeviceName.equals("RuToken"))
            {
                libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            }
            else if ( rsaDeviceName.equals("KzToken") )
            {
                libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }
        else
        {
            if (gostDeviceName.equals("JaCartaToken"))
            {
                libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            }
            else if (gostDeviceName.equals("SafeNetToken"))
            {
                libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            }
            else if (gostDeviceName.equals("RuToken"))
            {
                libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
            }
            else if( gostDeviceName.equals("KzToken") )
            {
                libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }
        // null when the device name matches none of the listed names.
        return libraryName;
    }
}
