// Stand-in for the maker's AbstractGdDBReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.db;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;

public abstract class AbstractGdDBReaderDescriptor {
    /** The "tableName" cell of each row of the table, in order; no table gives an empty list. */
    public static List<String> readTableNames(TableParameter tableParameter) {
        List<String> tables = new LinkedList<String>();
        if (tableParameter != null) {
            for (RowParameter row : tableParameter.getParameters()) {
                tables.add(row.getParameterValue("tableName"));
            }
        }
        return tables;
    }
}
