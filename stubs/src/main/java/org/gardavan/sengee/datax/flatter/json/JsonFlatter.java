// Stand-in for the maker's JsonFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;

/**
 * Flattens Gson JSON entities: each column's path names the entity, then the fields under it. A
 * missing field is null; a number, text or boolean is converted to the column's type; an object
 * or array is kept as its JSON text.
 */
public class JsonFlatter extends StructureDataFlatter {
    protected final StructureCollectionMetadata metadata;

    public JsonFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        for (String path : metadata.getPaths()) {
            if (!path.matches("[\\p{L}_][\\p{L}\\p{N}_$]*(\\.[\\p{L}\\p{N}_$@-]+)*")) {
                throw new MoqlException(String.format("Invalid operand '%s'!", path));
            }
        }
        this.metadata = metadata;
    }

    @Override
    public void structure(EntityMap entityMap) {
        List<Pair<String, Object>> values = new ArrayList<Pair<String, Object>>();
        for (int i = 0; i < metadata.getNames().size(); i++) {
            String[] parts = metadata.getPaths().get(i).split("\\.");
            Object node = entityMap.getEntity(parts[0]);
            for (int j = 1; j < parts.length && node != null; j++) {
                node = node instanceof JsonObject ? ((JsonObject) node).get(parts[j]) : null;
            }
            values.add(new Pair<String, Object>(metadata.getNames().get(i),
                    DataTypeUtils.convert(toValue((JsonElement) node), metadata.getTypes().get(i))));
        }
        dataListener.onData(values);
    }

    protected static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            return element.toString();
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsBigDecimal().stripTrailingZeros().scale() <= 0 ? (Object) p.getAsLong() : (Object) p.getAsDouble();
        }
        return p.getAsString();
    }
}
