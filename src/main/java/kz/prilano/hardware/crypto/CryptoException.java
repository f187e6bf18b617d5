/*
 * Checked base exception for cryptographic failures, with optional message.
 */
package kz.prilano.hardware.crypto;

public class CryptoException
    extends Exception
{
    public CryptoException()
    {
        super();
    }

    public CryptoException(String message)
    {
        super(message);
    }

}
