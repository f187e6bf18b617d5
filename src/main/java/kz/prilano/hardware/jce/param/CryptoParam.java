/*
 * Base settings holder that keeps a reader name, which subclasses assign directly through the
 * protected field.
 */
package kz.prilano.hardware.jce.param;

public class CryptoParam
{
    // Наборы параметров алгоритмов шифрования
    public static final int TYPE_GOST_PARAM_A = 1;
    public static final int TYPE_GOST_PARAM_A_EX = 2;
    public static final int TYPE_RSA_KEY_1024 = 3;
    public static final int TYPE_RSA_KEY_1536 = 4;
    public static final int TYPE_RSA_KEY_2048 = 5;
    public static final int TYPE_RSA_KEY_EX_1024 = 6;
    public static final int TYPE_RSA_KEY_EX_1536 = 7;
    public static final int TYPE_RSA_KEY_EX_2048 = 8;

    /**
     * Protected so that subclass constructors can set it without calling the setter.
     */
    protected String readerName;

    public CryptoParam()
    {
    }

    public String getReaderName()
    {
        return readerName;
    }

    public void setReaderName(String readerName)
    {
        this.readerName = readerName;
    }
}
