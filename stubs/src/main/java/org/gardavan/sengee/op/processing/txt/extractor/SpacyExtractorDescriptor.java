// Stand-in for the maker's SpacyExtractorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.extractor;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

public abstract class SpacyExtractorDescriptor {
    /**
     * The input columns followed by "&lt;columnName&gt;_terms" (a list of TermEntity) and, with ner,
     * "&lt;columnName&gt;_entities" (a list of NerEntity).
     */
    public static ColumnSetMetadata createOutputColumnSetMetadata(String columnName,
            ColumnSetMetadata columnSetMetadata, boolean ner) {
        if (columnSetMetadata.getColumnIndex(columnName) < 0) {
            throw new IllegalArgumentException(String.format("There is no column named '%s'!", columnName));
        }
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(columnSetMetadata);
        add(metadata, columnName + "_terms");
        if (ner) {
            add(metadata, columnName + "_entities");
        }
        return metadata;
    }

    protected static void add(GeneralColumnSetMetadata metadata, String name) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(name);
        column.setType(new DataType(DataTypeName.Array, Object.class));
        metadata.addColumn(column);
    }
}
