// Stand-in for the maker's JsonConvertor: only the members this project calls.
package org.gardavan.datax.util.json;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public abstract class JsonConvertor {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * JSON text to Java values: an object is a Map, an array an Object[], a whole number a Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json) {
        return (T) toArrays(GSON.fromJson(json, Object.class));
    }

    protected static Object toArrays(Object v) {
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            Object[] array = new Object[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = toArrays(list.get(i));
            }
            return array;
        }
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> toArrays(x));
        }
        return v;
    }
}
