// Stand-in for the maker's InputStreamAdapter: only the members this project calls.
package org.gardavan.datax.util.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter for input streams: a stream is written as the Base64 string of its remaining
 * bytes, and read back as a ByteArrayInputStream over the decoded bytes. A stream that supports
 * mark/reset is reset after writing, so it can still be read; any other stream is consumed.
 */
public class InputStreamAdapter extends TypeAdapter<InputStream> {
    @Override
    public void write(JsonWriter out, InputStream value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        boolean marked = value.markSupported();
        if (marked) {
            value.mark(Integer.MAX_VALUE);
        }
        byte[] data = value.readAllBytes();
        if (marked) {
            value.reset();
        }
        out.value(Base64.getEncoder().encodeToString(data));
    }

    @Override
    public InputStream read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return new ByteArrayInputStream(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 stream content!", e);
        }
    }
}
