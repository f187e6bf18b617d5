/*
 * Marker type for whatever parameters a cipher's init receives.
 */
package kz.prilano.hardware.crypto;

public interface CipherParameters
{
}
