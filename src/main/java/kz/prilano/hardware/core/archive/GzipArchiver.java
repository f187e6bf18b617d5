/*
 * Decompresses a whole gzip stream held in memory; malformed or truncated input fails with an
 * IOException.
 */
package kz.prilano.hardware.core.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipArchiver {

    public byte[] ungzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
