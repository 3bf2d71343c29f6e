// Stand-in for the maker's DefaultGdbSchema: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.StructType;
import org.gardavan.base.types.TypeField;
import org.gardavan.cypher.metadata.CypherColumnType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;

/**
 * Columns and struct types of graph query results: a node is a struct declared NODE, a
 * relationship one declared RELATION.
 */
public abstract class DefaultGdbSchema {
    public static ColumnMetadata createColumnMetadata(String name) {
        return createColumnMetadata(name, DataTypeUtils.OBJECT_TYPE);
    }

    public static ColumnMetadata createColumnMetadata(String name, DataType type) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(name);
        column.setType(type);
        return column;
    }

    public static StructType buildNodeStructType(TypeField[] fields) {
        return new StructType(CypherColumnType.NODE.name(), fields);
    }

    public static StructType buildRelationStructType(TypeField[] fields) {
        return new StructType(CypherColumnType.RELATION.name(), fields);
    }
}
