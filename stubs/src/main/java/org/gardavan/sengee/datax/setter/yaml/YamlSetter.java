// Stand-in for the maker's YamlSetter: only the members this project calls.
package org.gardavan.sengee.datax.setter.yaml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.sengee.datax.setter.StructureDataSetter;

/**
 * Builds nested maps (YAML mappings) in field order.
 */
public class YamlSetter extends StructureDataSetter {
    protected Map<String, Object> object = new LinkedHashMap<String, Object>();

    @Override
    protected void setField(String[] path, Object value) {
        Map<String, Object> node = object;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(path[path.length - 1], value);
    }

    @Override
    public Object getStructureObject() {
        return object;
    }

    @Override
    public void reset() {
        object = new LinkedHashMap<String, Object>();
    }
}
