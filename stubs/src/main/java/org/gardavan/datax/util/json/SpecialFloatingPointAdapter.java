// Stand-in for the maker's SpecialFloatingPointAdapter: only the members this project calls.
package org.gardavan.datax.util.json;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter for Double that writes NaN and the infinities, which JSON numbers can't hold, as
 * the strings "NaN", "Infinity" and "-Infinity", and reads them back from those strings (or from
 * numbers and numeric strings).
 */
public class SpecialFloatingPointAdapter extends TypeAdapter<Double> {
    @Override
    public void write(JsonWriter out, Double value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value.isNaN() || value.isInfinite()) {
            out.value(value.toString());
        } else {
            out.value(value.doubleValue());
        }
    }

    @Override
    public Double read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.STRING) {
            String text = in.nextString().trim();
            switch (text) {
                case "NaN":
                    return Double.NaN;
                case "Infinity":
                case "+Infinity":
                    return Double.POSITIVE_INFINITY;
                case "-Infinity":
                    return Double.NEGATIVE_INFINITY;
                default:
                    try {
                        return Double.valueOf(text);
                    } catch (NumberFormatException e) {
                        throw new IOException(String.format("'%s' is not a double!", text), e);
                    }
            }
        }
        return in.nextDouble();
    }
}
