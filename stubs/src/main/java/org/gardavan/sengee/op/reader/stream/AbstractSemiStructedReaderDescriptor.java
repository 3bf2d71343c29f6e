// Stand-in for the maker's AbstractSemiStructedReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.stream;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;

/**
 * The "structureMappings" of a semi-structured reader: one child a column, in order. A plain
 * {@code <parameter name="column" value="o.path"/>} takes the path (the record is entity "o";
 * blank means "o.column") as String; a group {@code <parametergroup name="column">} holds
 * "expression" (the path) and "dataType" (String, Long, Double, Boolean, ...).
 */
public abstract class AbstractSemiStructedReaderDescriptor {
    public static StructureCollectionMetadata loadStructureMappings(GroupParameter mappings) {
        if (mappings == null || mappings.getParameters().isEmpty()) {
            throw new IllegalArgumentException("There is no parameter 'structureMappings' or it is empty!");
        }
        StructureCollectionMetadata metadata = new StructureCollectionMetadata();
        for (Parameterization p : mappings.getParameters()) {
            String path = null;
            String type = null;
            if (p instanceof Parameter) {
                path = ((Parameter) p).getValue();
            } else if (p instanceof GroupParameter) {
                path = ((GroupParameter) p).getParameterValue("expression");
                type = ((GroupParameter) p).getParameterValue("dataType");
            }
            path = path == null || path.trim().isEmpty() ? "o." + p.getName() : path.trim();
            metadata.addColumn(p.getName(), path, type == null || type.trim().isEmpty()
                    ? DataTypeUtils.STRING_TYPE : DataTypeUtils.createDataType(type));
        }
        return metadata;
    }

    public static List<ColumnMetadata> trans2ColumnMetadatas(StructureCollectionMetadata metadata) {
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        for (int i = 0; i < metadata.getNames().size(); i++) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(metadata.getNames().get(i));
            column.setType(metadata.getTypes().get(i));
            columns.add(column);
        }
        return columns;
    }
}
