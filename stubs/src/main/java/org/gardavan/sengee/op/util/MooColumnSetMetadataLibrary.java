// Stand-in for the maker's MooColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/** The column layouts of the model and text operators' outputs. */
public abstract class MooColumnSetMetadataLibrary {
    /** An array of values of any kind, such as token maps. */
    public static final DataType OBJECT_ARRAY_TYPE = new DataType(DataTypeName.Array, Object.class);

    /** Text to text: (id String, text String). */
    public static ColumnSetMetadata createText2TextMetadata() {
        return columns("/translation/txt", "id", DataTypeUtils.STRING_TYPE, "text", DataTypeUtils.STRING_TYPE);
    }

    /** One row a token: (id, token, label, prob, index, startPos, endPos). */
    public static ColumnSetMetadata createTokenMetadata() {
        return columns("/token", "id", DataTypeUtils.STRING_TYPE, "token", DataTypeUtils.STRING_TYPE,
                "label", DataTypeUtils.STRING_TYPE, "prob", DataTypeUtils.DOUBLE_TYPE,
                "index", DataTypeUtils.INTEGER_TYPE, "startPos", DataTypeUtils.INTEGER_TYPE,
                "endPos", DataTypeUtils.INTEGER_TYPE);
    }

    /** The input columns followed by "<columnName>Tokens", the array of token maps of the text column. */
    public static ColumnSetMetadata createCompactTokensMetadata(ColumnSetMetadata columnSetMetadata,
            String columnName) {
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(columnSetMetadata);
        GeneralColumnMetadata column = new GeneralColumnMetadata(columnName + "Tokens");
        column.setType(OBJECT_ARRAY_TYPE);
        metadata.addColumn(column);
        return metadata;
    }

    protected static ColumnSetMetadata columns(String name, Object... namesAndTypes) {
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(name);
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
            column.setType((DataType) namesAndTypes[i + 1]);
            metadata.addColumn(column);
        }
        return metadata;
    }
}
