// Stand-in for the maker's JsonSetter: only the members this project calls.
package org.gardavan.sengee.datax.setter.json;


import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.sengee.datax.setter.StructureDataSetter;

/**
 * Builds a Gson object: numbers and booleans stay JSON numbers and booleans, a JsonElement is
 * put as it is, anything else as its text.
 */
public class JsonSetter extends StructureDataSetter {
    protected JsonObject object = new JsonObject();

    @Override
    protected void setField(String[] path, Object value) {
        JsonObject node = object;
        for (int i = 0; i < path.length - 1; i++) {
            JsonElement child = node.get(path[i]);
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                node.add(path[i], child);
            }
            node = child.getAsJsonObject();
        }
        node.add(path[path.length - 1], toJson(value));
    }

    protected JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(DataTypeUtils.toString(value, null));
    }

    @Override
    public Object getStructureObject() {
        return object;
    }

    @Override
    public void reset() {
        object = new JsonObject();
    }
}
