/*
 * Contract for an exception that exposes an underlying cause through getCause.
 */
package kz.prilano.hardware.jce.exception;

public interface ExtException
{
    Throwable getCause();
}
