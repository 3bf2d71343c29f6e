// Stand-in for the maker's ElasticSearchUtils: only the members this project calls.
package org.gardavan.brackets.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

/**
 * Runs an SQL query through Elasticsearch's SQL endpoint ({@code POST /_sql?format=json}) and
 * returns its columns (long and integer types as Long, float and double as Double, boolean as
 * Boolean, the others as String) and rows.
 */
public abstract class ElasticSearchUtils {
    public static PlRowSet getData(RestHighLevelClient client, String indexName, String sql) throws IOException {
        Request request = new Request("POST", "/_sql?format=json");
        request.setJsonEntity(new Gson().toJson(Collections.singletonMap("query", sql)));
        JsonObject result = JsonParser.parseString(EntityUtils.toString(
                client.getLowLevelClient().performRequest(request).getEntity())).getAsJsonObject();
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(indexName);
        for (JsonElement column : result.getAsJsonArray("columns")) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(column.getAsJsonObject().get("name").getAsString());
            columnMetadata.setType(typeOf(column.getAsJsonObject().get("type").getAsString()));
            columnSetMetadata.addColumn(columnMetadata);
        }
        PlRowSet plRowSet = new GeneralPlRowSet(indexName, columnSetMetadata);
        for (JsonElement row : result.getAsJsonArray("rows")) {
            JsonArray values = row.getAsJsonArray();
            Object[] record = new Object[values.size()];
            for (int i = 0; i < record.length; i++) {
                JsonElement v = values.get(i);
                record[i] = v.isJsonNull() ? null : DataTypeUtils.convert(v.isJsonPrimitive() ? v.getAsString() : v.toString(),
                        columnSetMetadata.getColumns().get(i).getType());
            }
            plRowSet.addRow(record);
        }
        return plRowSet;
    }

    protected static DataType typeOf(String esType) {
        switch (esType) {
            case "long":
            case "integer":
            case "short":
            case "byte":
                return DataTypeUtils.LONG_TYPE;
            case "float":
            case "double":
            case "half_float":
            case "scaled_float":
                return DataTypeUtils.DOUBLE_TYPE;
            case "boolean":
                return DataTypeUtils.BOOLEAN_TYPE;
            default:
                return DataTypeUtils.STRING_TYPE;
        }
    }
}
