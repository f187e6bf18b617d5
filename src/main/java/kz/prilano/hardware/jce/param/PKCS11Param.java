/*
 * Settings for reaching a token through a PKCS#11 native library: a slot (kept as the reader
 * name), a library file name and an algorithm name.
 */
package kz.prilano.hardware.jce.param;

public class PKCS11Param extends CryptoParam
{
    /**
     * Library file names that callers can pass as lib; these fields are not final and can be
     * reassigned.
     */
    public static String JACARTA_PKCS11_LIB_NAME = "asepkcs.dll";
    public static String JAVATOKEN_PKCS11_LIB_NAME = "eTPKCS11.dll";
    public static String RUTOKEN_PKCS11_LIB_GOST_NAME = "rtPKCS11ECP.dll";
    public static String RUTOKEN_PKCS11_LIB_RSA_NAME = "rtPKCS11.dll";
    public static String KZTOKEN_PKCS11_LIB_NAME = "ktPKCS11ECP.dll";

    private String libPKCS11;
    private String algoritm;

    /**
     * The slot string is stored in the inherited readerName field, and the algorithm defaults to
     * "rsa".
     */
    public PKCS11Param(String slot, String lib)
    {
        super();
        this.readerName = slot;
        this.libPKCS11 = lib;
        this.algoritm = "rsa"; // Значение по умолчанию
    }

    /**
     * Same as the two-argument form, but with the algorithm given by the caller.
     */
    public PKCS11Param(String slot, String lib, String algoritm)
    {
        super();
        this.readerName = slot;
        this.libPKCS11 = lib;
        this.algoritm = algoritm;
    }

    /**
     * @return Returns the libPKCS11.
     */
    public String getLibPKCS11()
    {
        return libPKCS11;
    }

    /**
     * @param libPKCS11 The libPKCS11 to set.
     */
    public void setLibPKCS11(String libPKCS11)
    {
        this.libPKCS11 = libPKCS11;
    }

    /**
     * @return алгоритм шифрования
     */
    public String getAlgoritm()
    {
        return algoritm;
    }

    /**
     * @param algoritm задает алгоритм шифрования
     */
    public void setAlgoritm(String algoritm)
    {
        this.algoritm = algoritm;
    }

}
