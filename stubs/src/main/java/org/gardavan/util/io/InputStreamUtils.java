// Stand-in for the maker's InputStreamUtils: only the members this project calls.
package org.gardavan.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class InputStreamUtils {

    public static final String CLASSPATH_PREFIX = "classpath:";
    public static final String FILE_PREFIX = "file:";

    /** Copies everything from in to out; neither stream is closed. Returns the byte count. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }

    /** Reads the rest of the stream as UTF-8 text; the stream is not closed. */
    public static String readAsString(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(in, bos);
        return bos.toString(StandardCharsets.UTF_8);
    }

    /**
     * Opens a resource: "classpath:name" from the class loader, "file:path" from the file
     * system, and a bare name from the class loader first, then the file system. A missing
     * resource throws FileNotFoundException.
     */
    public static InputStream readInputStreamFromResource(String resource, ClassLoader classLoader)
            throws IOException {
        if (resource == null) {
            throw new FileNotFoundException("Resource name is null!");
        }
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        if (classLoader == null) {
            classLoader = InputStreamUtils.class.getClassLoader();
        }
        if (resource.startsWith(CLASSPATH_PREFIX)) {
            String name = stripLeadingSlash(resource.substring(CLASSPATH_PREFIX.length()));
            InputStream is = classLoader.getResourceAsStream(name);
            if (is == null) {
                throw new FileNotFoundException(String.format(
                        "Resource '%s' is not found in class path!", resource));
            }
            return is;
        }
        if (resource.startsWith(FILE_PREFIX)) {
            return new FileInputStream(resource.substring(FILE_PREFIX.length()));
        }
        InputStream is = classLoader.getResourceAsStream(stripLeadingSlash(resource));
        if (is != null) {
            return is;
        }
        File file = new File(resource);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        throw new FileNotFoundException(String.format("Resource '%s' is not found!", resource));
    }

    /** Reads a whole resource (see readInputStreamFromResource) as text in the given charset. */
    public static String readStringFromResource(String resource, String charset) throws IOException {
        try (InputStream is = readInputStreamFromResource(resource, null)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copyStream(is, bos);
            return bos.toString(charset);
        }
    }

    private static String stripLeadingSlash(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /**
     * A stream over a value: a byte array as it is, an InputStream itself, anything else as the
     * UTF-8 bytes of its text.
     */
    public static InputStream toInputStream(Object value) {
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value
                : String.valueOf(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return new java.io.ByteArrayInputStream(bytes);
    }

    /** Reads a whole resource (see readInputStreamFromResource) as text, from the given class loader. */
    public static String readStringFromResource(String resource, String charset, ClassLoader classLoader)
            throws IOException {
        try (InputStream is = readInputStreamFromResource(resource, classLoader)) {
            return readAsString(is, charset);
        }
    }

    private static String readAsString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(is, bos);
        return bos.toString(charset);
    }

    /**
     * Reads up to maxLength bytes of the stream (all of it when maxLength is negative).
     */
    public static byte[] readInputStream(InputStream is, int maxLength) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((maxLength < 0 || bos.size() < maxLength)
                && (n = is.read(buffer, 0, maxLength < 0 ? buffer.length
                        : Math.min(buffer.length, maxLength - bos.size()))) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    /** The stream itself when it supports mark/reset, else a buffered one over it; marked at its start. */
    public static InputStream getMarkSupportedStream(InputStream is) {
        InputStream in = is.markSupported() ? is : new java.io.BufferedInputStream(is);
        in.mark(Integer.MAX_VALUE);
        return in;
    }

    /**
     * The bytes of a value: a byte array as it is, the rest of an InputStream, anything else the
     * UTF-8 bytes of its text.
     */
    public static byte[] toBytes(Object value) {
        try {
            return toInputStream(value).readAllBytes();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
