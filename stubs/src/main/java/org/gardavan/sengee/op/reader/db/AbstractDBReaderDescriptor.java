// Stand-in for the maker's AbstractDBReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.db;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;

public abstract class AbstractDBReaderDescriptor {
    /**
     * The table "ctxVarMappings" (columns varName, columnName, dataType): each ${varName} in the
     * query takes the value of the ctxIn row's column columnName. Gives variable name to
     * (column name, data type); none gives an empty map.
     */
    public static Map<String, Pair<String, String>> readCtxVarMappings(GroupParameter parameters) {
        Map<String, Pair<String, String>> mappings = new LinkedHashMap<String, Pair<String, String>>();
        Parameterization table = parameters.getParameter("ctxVarMappings");
        if (table instanceof TableParameter) {
            for (RowParameter row : ((TableParameter) table).getParameters()) {
                String varName = row.getParameterValue("varName");
                mappings.put(varName, new Pair<String, String>(row.getParameterValue("columnName", varName),
                        row.getParameterValue("dataType")));
            }
        }
        return mappings;
    }
}
