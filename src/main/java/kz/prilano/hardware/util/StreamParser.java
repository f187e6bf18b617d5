/*
 * Parser that reads objects from a stream, either one at a time or all at once.
 */
package kz.prilano.hardware.util;

import java.util.Collection;
import org.bouncycastle.util.StreamParsingException;

public interface StreamParser {
    Object read() throws StreamParsingException;

    Collection readAll() throws StreamParsingException;
}
