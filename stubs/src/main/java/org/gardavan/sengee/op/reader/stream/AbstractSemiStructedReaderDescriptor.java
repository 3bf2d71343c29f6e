// Stand-in for the maker's AbstractSemiStructedReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.stream;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;

/**
 * Reads the structureMappings parameter group of the structured-document readers:
 *
 * <pre>
 * &lt;parametergroup name="structureMappings"&gt;
 *   &lt;parameter name="collection" value="o.people"/&gt;
 *   &lt;parametertable name="columns"&gt;&lt;head&gt;columnName, path, columnType&lt;/head&gt;&lt;row&gt;...&lt;/row&gt;&lt;/parametertable&gt;
 * &lt;/parametergroup&gt;
 * </pre>
 *
 * columnType is a DataTypeName (String when missing); a missing group gives no columns.
 */
public abstract class AbstractSemiStructedReaderDescriptor {
    public static StructureCollectionMetadata loadStructureMappings(GroupParameter mappings) {
        StructureCollectionMetadata metadata = new StructureCollectionMetadata();
        if (mappings == null) {
            return metadata;
        }
        metadata.setCollectionPath(mappings.getParameterValue("collection", "o"));
        Parameterization columns = mappings.getParameter("columns");
        if (columns instanceof TableParameter) {
            for (RowParameter row : ((TableParameter) columns).getParameters()) {
                String name = row.getParameterValue("columnName");
                metadata.addColumn(name, row.getParameterValue("path", name),
                        DataTypeUtils.createDataType(DataTypeName.valueOf(
                                row.getParameterValue("columnType", "String")), null, null));
            }
        }
        return metadata;
    }

    public static List<ColumnMetadata> trans2ColumnMetadatas(StructureCollectionMetadata metadata) {
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        for (StructureCollectionMetadata.Column column : metadata.getColumns()) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(column.name);
            columnMetadata.setType(column.type);
            columns.add(columnMetadata);
        }
        return columns;
    }
}
