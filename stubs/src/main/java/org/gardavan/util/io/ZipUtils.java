// Stand-in for the maker's ZipUtils: only the members this project calls.
package org.gardavan.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

public abstract class ZipUtils {

    /** GZIP-compresses the bytes; GZIPInputStream reads them back. */
    public static byte[] zipObject(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException("Zip data failed!", e);
        }
        return bos.toByteArray();
    }
}
