// Stand-in for the maker's AbstractMessageInputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.input.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;

public abstract class AbstractMessageInputDescriptor {
    /** The table "streamMetas" (metaName, metaValue): the metas given to every stream read; none gives an empty map. */
    public static Map<String, Object> readStreamMetas(GroupParameter parameters) {
        return readTable(parameters, "streamMetas", "metaName", "metaValue");
    }

    /** A two-column table of the parameters as a map of its name cells to its value cells. */
    public static Map<String, Object> readTable(GroupParameter parameters, String table, String nameColumn,
            String valueColumn) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Parameterization p = parameters.getParameter(table);
        if (p instanceof TableParameter) {
            for (RowParameter row : ((TableParameter) p).getParameters()) {
                map.put(row.getParameterValue(nameColumn), row.getParameterValue(valueColumn));
            }
        }
        return map;
    }
}
