// Stand-in for the maker's MimeTypeDetector: only the members this project calls.
package org.gardavan.txtx.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.gardavan.util.io.InputStreamUtils;

/**
 * A second guess at a stream's MIME type where content sniffing found none: the type the file
 * name's extension maps to, else "text/plain" for bytes that decode as UTF-8 with no NUL,
 * else "application/octet-stream".
 */
public class MimeTypeDetector {
    protected static final int SAMPLE_SIZE = 8192;

    public String detectMimeType(String name, InputStream inputStream) throws GetBytesException {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        if (type != null) {
            return type;
        }
        byte[] bytes;
        try {
            bytes = InputStreamUtils.readInputStream(inputStream, SAMPLE_SIZE);
        } catch (IOException e) {
            throw new GetBytesException(String.format("Read '%s' failed!", name), e);
        }
        return isText(bytes) ? "text/plain" : "application/octet-stream";
    }

    protected boolean isText(byte[] bytes) {
        if (bytes.length == 0) {
            return false;
        }
        for (byte b : bytes) {
            if (b == 0) {
                return false;
            }
        }
        // The sample may end inside a character: only its last 3 bytes may fail to decode.
        int length = bytes.length < SAMPLE_SIZE ? bytes.length : Math.max(1, bytes.length - 3);
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes, 0, length));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
