// Stand-in for the maker's JsonFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter.json;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;

/**
 * Flattens Gson trees: object members, array elements, and primitives as strings, numbers and
 * booleans (an object or array leaf stays a JsonElement).
 */
public class JsonFlatter extends StructureDataFlatter {
    public JsonFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        super(metadata);
    }

    @Override
    protected Object child(Object node, String name) {
        if (node instanceof JsonObject) {
            return ((JsonObject) node).get(name);
        }
        return super.child(node, name);
    }

    @Override
    protected List<Object> asList(Object node) {
        if (node instanceof JsonArray) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement element : (JsonArray) node) {
                list.add(element);
            }
            return list;
        }
        return super.asList(node);
    }

    @Override
    protected Object toValue(Object node) {
        if (node instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) node;
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                return primitive.getAsBigDecimal();
            }
            return primitive.getAsString();
        }
        if (node instanceof JsonElement && ((JsonElement) node).isJsonNull()) {
            return null;
        }
        return node;
    }
}
