// Stand-in for the maker's OutputColumnMapperHelper: only the members this project calls.
package org.gardavan.sengee.datax.mapper;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.lang.Pair;

public abstract class OutputColumnMapperHelper {
    /**
     * The entries whose output name lies under the structure ("o.name", "o.address.city" for
     * "o"), keyed by that name.
     */
    public static List<Pair<String, OutputColumnMappingEntry>> extractNamedMappingEntries(
            String structureName, OutputColumnsMapper<?> mapper) {
        List<Pair<String, OutputColumnMappingEntry>> pairs = new ArrayList<Pair<String, OutputColumnMappingEntry>>();
        for (OutputColumnMappingEntry entry : mapper.getColumnMappingEntries()) {
            if (entry.getName().startsWith(structureName + ".")) {
                pairs.add(new Pair<String, OutputColumnMappingEntry>(entry.getName(), entry));
            }
        }
        return pairs;
    }
}
