/*
 * Unchecked exception signalling input or output data of unusable length.
 */
package kz.prilano.hardware.crypto;

public class DataLengthException
    extends RuntimeCryptoException
{
    public DataLengthException()
    {
        super();
    }

    public DataLengthException(String message)
    {
        super(message);
    }
}
