/*
 * Checked CryptoException reporting ciphertext that could not be processed as valid.
 */
package kz.prilano.hardware.crypto;

public class InvalidCipherTextException
    extends CryptoException
{
    public InvalidCipherTextException()
    {
        super();
    }
    
    public InvalidCipherTextException(
        String message)
    {
        super(message);
    }
}
