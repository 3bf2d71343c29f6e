// Stand-in for the maker's BigInputStreamReader: only the members this project calls.
package org.gardavan.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads a text stream line by line. A line break inside an enclosure (begin and end characters,
 * '\0' for none; a backslash escapes the next character there) does not end the line.
 */
public class BigInputStreamReader {
    protected BufferedReader reader;
    protected char beginEnclosure;
    protected char endEnclosure;

    public BigInputStreamReader(InputStream inputStream, String charset)
            throws UnsupportedEncodingException {
        if (!Charset.isSupported(charset)) {
            throw new UnsupportedEncodingException(charset);
        }
        reader = new BufferedReader(new InputStreamReader(inputStream, charset));
    }

    public void setBeginEnclosure(char beginEnclosure) {
        this.beginEnclosure = beginEnclosure;
    }

    public void setEndEnclosure(char endEnclosure) {
        this.endEnclosure = endEnclosure;
    }

    /**
     * The next line without its line break, or null at the end of the stream.
     */
    public String readLine() throws IOException {
        String line = reader.readLine();
        if (line == null || beginEnclosure == 0) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line);
        while (isOpen(sb)) {
            String next = reader.readLine();
            if (next == null) {
                break;
            }
            sb.append('\n').append(next);
        }
        return sb.toString();
    }

    protected boolean isOpen(CharSequence text) {
        boolean enclosed = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (enclosed) {
                if (c == '\\') {
                    i++;
                } else if (c == endEnclosure) {
                    enclosed = false;
                }
            } else if (c == beginEnclosure) {
                enclosed = true;
            }
        }
        return enclosed;
    }
}
