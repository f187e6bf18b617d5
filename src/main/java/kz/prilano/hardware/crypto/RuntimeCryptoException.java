/*
 * Unchecked base for cryptographic errors, so callers need not declare them.
 */
package kz.prilano.hardware.crypto;

public class RuntimeCryptoException
    extends RuntimeException
{
    public RuntimeCryptoException()
    {
        super();
    }
    
    public RuntimeCryptoException(
        String message)
    {
        super(message);
    }
}
