/*
 * Settings for a PC/SC card reader, holding only its reader name.
 */
package kz.prilano.hardware.jce.param;

public class PcscParam extends CryptoParam
{
    public PcscParam(String readerName)
    {
        this.readerName = readerName;
    }

}
