/*
 * Unchecked exception for hardware cryptography failures, built from a message, a cause, or both.
 */
package kz.prilano.hardware.jce.exception;

@SuppressWarnings("serial")
public class JCEHardwareException extends RuntimeException
{
    public JCEHardwareException(String msg)
    {
        super(msg);
    }

    public JCEHardwareException(String msg, Throwable ex)
    {
        super(msg, ex);
    }

    public JCEHardwareException(Throwable ex)
    {
        super(ex);
    }
}
