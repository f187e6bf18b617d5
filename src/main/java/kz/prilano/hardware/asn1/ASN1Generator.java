/*
 * Base for generators that write to the output stream kept in _out; each subclass exposes its raw
 * stream.
 */
package kz.prilano.hardware.asn1;

import java.io.OutputStream;

public abstract class ASN1Generator
{
    protected OutputStream _out;

    public ASN1Generator(
        OutputStream out)
    {
        _out = out;
    }

    public abstract OutputStream getRawOutputStream();
}
