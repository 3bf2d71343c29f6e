// Stand-in for the maker's JsonConvertor: only the members this project calls.
package org.gardavan.datax.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * JSON text to plain Java values: an object gives a Map (keys in order), an array an Object[],
 * a whole number a Long, another number a Double, and strings, booleans and null themselves.
 */
public abstract class JsonConvertor {
    public static Object fromJson(String json) {
        return toValue(JsonParser.parseString(json));
    }

    protected static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            Object[] values = new Object[array.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(array.get(i));
            }
            return values;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double d = primitive.getAsDouble();
            if (d == Math.rint(d) && !primitive.getAsString().contains(".") && Math.abs(d) < 9.2e18) {
                return primitive.getAsLong();
            }
            return d;
        }
        return primitive.getAsString();
    }
}
