// Stand-in for the maker's CommonPromptDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.prompt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;

/**
 * The prompt operators' parameters.
 */
public abstract class CommonPromptDescriptor {
    /**
     * The table "contextVariables": each row maps a context variable ("varName") to an input
     * column ("columnName"). No table gives an empty map; a row without both throws.
     */
    public static Map<String, String> readCtxVarMappings(String alias, GroupParameter parameters) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Parameterization p = parameters.getParameter("contextVariables");
        if (!(p instanceof TableParameter)) {
            return map;
        }
        for (RowParameter row : ((TableParameter) p).getParameters()) {
            String varName = row.getParameterValue("varName");
            String columnName = row.getParameterValue("columnName");
            if (varName == null || columnName == null) {
                throw new IllegalArgumentException(String.format(
                        "Operator '%s': a context variable needs varName and columnName!", alias));
            }
            map.put(varName, columnName);
        }
        return map;
    }
}
