// Stand-in for the maker's SengeeRowSetUtils: only the members this project calls.
package org.gardavan.sengee.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

/**
 * Row sets from their JSON form (RowSetUtils.toJson with metadata: "name", "columns", "rows").
 */
public abstract class SengeeRowSetUtils {
    /**
     * The columns by name (no types) and the rows; strings, booleans and numbers come back as
     * String, Boolean and Double, arrays and objects as their JSON text.
     */
    public static PlRowSet toPlRowSet(String json) {
        JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        JsonArray columns = jo.has("columns") ? jo.getAsJsonArray("columns") : new JsonArray();
        for (JsonElement column : columns) {
            columnSetMetadata.addColumn(new GeneralColumnMetadata(column.getAsJsonObject().get("name").getAsString()));
        }
        PlRowSet plRowSet = new GeneralPlRowSet(jo.has("name") ? jo.get("name").getAsString() : "/", columnSetMetadata);
        for (JsonElement row : jo.getAsJsonArray("rows")) {
            JsonArray values = row.getAsJsonArray();
            Object[] out = new Object[values.size()];
            for (int i = 0; i < out.length; i++) {
                JsonElement v = values.get(i);
                if (v.isJsonNull()) {
                    out[i] = null;
                } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                    out[i] = v.getAsBoolean();
                } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    out[i] = v.getAsDouble();
                } else if (v.isJsonPrimitive()) {
                    out[i] = v.getAsString();
                } else {
                    out[i] = v.toString();
                }
            }
            plRowSet.addRow(out);
        }
        return plRowSet;
    }

    /** The rows of a table parameter: a String column per head parameter, a row per table row. */
    public static PlRowSet loadTableParameterRowSet(org.gardavan.configx.parameter.TableParameter tableParameter) {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (org.gardavan.configx.parameter.Parameterization p : tableParameter.getHead().getParameters()) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(p.getName());
            column.setType(org.gardavan.base.types.DataTypeUtils.STRING_TYPE);
            columnSetMetadata.addColumn(column);
            names.add(p.getName());
        }
        PlRowSet plRowSet = new GeneralPlRowSet(tableParameter.getName(), columnSetMetadata);
        for (org.gardavan.configx.parameter.RowParameter row : tableParameter.getParameters()) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getParameterValue(names.get(i));
            }
            plRowSet.addRow(values);
        }
        return plRowSet;
    }
}
