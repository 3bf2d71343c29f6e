// Stand-in for the maker's DataServiceObject: only the members this project calls.
package org.gardavan.brackets.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A data object of an app source, read page by page: getData asks for the page the parameters
 * name and turns its JSON records into rows; buildNextPageRequest sets the parameters for the
 * next page. After the last page getData answers null.
 */
public class DataServiceObject {
    protected final AbstractAppSource appSource;
    protected final String objectUrl;
    protected JsonElement lastBody;
    protected int lastCount;
    protected boolean finished;

    public DataServiceObject(AbstractAppSource appSource, String objectUrl) {
        this.appSource = appSource;
        this.objectUrl = objectUrl;
    }

    /**
     * The page as a row set named like the object. The columns are the given fields, or (null)
     * every member of the page's records in the order they first appear; numbers are Long when
     * every one is whole, else Double, booleans Boolean, and the rest (objects and arrays as JSON) text.
     */
    public Object getData(Map<String, Object> paramMap, String[] fields) throws IOException {
        if (finished) {
            return null;
        }
        lastBody = appSource.request(objectUrl, paramMap);
        List<JsonObject> records = appSource.records(lastBody);
        lastCount = records.size();
        Map<String, DataType> columns = new LinkedHashMap<String, DataType>();
        if (fields != null) {
            for (String field : fields) {
                columns.put(field, null);
            }
        }
        for (JsonObject record : records) {
            for (Map.Entry<String, JsonElement> member : record.entrySet()) {
                if (fields == null || columns.containsKey(member.getKey())) {
                    columns.put(member.getKey(), typeOf(columns.get(member.getKey()), member.getValue()));
                }
            }
        }
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(objectUrl);
        for (Map.Entry<String, DataType> column : columns.entrySet()) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(column.getKey());
            columnMetadata.setType(column.getValue() == null ? DataTypeUtils.STRING_TYPE : column.getValue());
            columnSetMetadata.addColumn(columnMetadata);
        }
        PlRowSet plRowSet = new GeneralPlRowSet(objectUrl, columnSetMetadata);
        for (JsonObject record : records) {
            List<Object> row = new ArrayList<Object>();
            for (Map.Entry<String, DataType> column : columns.entrySet()) {
                row.add(valueOf(column.getValue(), record.get(column.getKey())));
            }
            plRowSet.addRow(row.toArray());
        }
        return plRowSet;
    }

    public void buildNextPageRequest(Map<String, Object> paramMap) {
        if (lastBody != null && !appSource.nextPage(paramMap, lastBody, lastCount)) {
            finished = true;
        }
    }

    protected static DataType typeOf(DataType known, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return known;
        }
        DataType type = DataTypeUtils.STRING_TYPE;
        if (value.isJsonPrimitive() && ((JsonPrimitive) value).isBoolean()) {
            type = DataTypeUtils.BOOLEAN_TYPE;
        } else if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
            type = value.getAsString().matches("-?\\d+") ? DataTypeUtils.LONG_TYPE : DataTypeUtils.DOUBLE_TYPE;
        }
        if (known == null || known == type) {
            return type;
        }
        boolean numbers = (known == DataTypeUtils.LONG_TYPE || known == DataTypeUtils.DOUBLE_TYPE)
                && (type == DataTypeUtils.LONG_TYPE || type == DataTypeUtils.DOUBLE_TYPE);
        return numbers ? DataTypeUtils.DOUBLE_TYPE : DataTypeUtils.STRING_TYPE;
    }

    protected static Object valueOf(DataType type, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (type == DataTypeUtils.LONG_TYPE) {
            return value.getAsLong();
        }
        if (type == DataTypeUtils.DOUBLE_TYPE) {
            return value.getAsDouble();
        }
        if (type == DataTypeUtils.BOOLEAN_TYPE) {
            return value.getAsBoolean();
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
