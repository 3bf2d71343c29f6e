// Stand-in for the maker's OpenAIEntityExtractorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.extractor;

import java.util.Map;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The entity extractor's output columns.
 */
public abstract class OpenAIEntityExtractorDescriptor {
    /**
     * The input columns and "entities": an array of maps (gid, schema, value).
     */
    public static ColumnSetMetadata createOutputColumnSetMetadata(String contentColumn,
                                                                  ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata out = new GeneralColumnSetMetadata(columnSetMetadata);
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("entities");
        columnMetadata.setType(new DataType(DataTypeName.Object, Map[].class));
        out.addColumn(columnMetadata);
        return out;
    }
}
