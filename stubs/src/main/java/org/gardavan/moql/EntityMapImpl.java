// Stand-in for the maker's EntityMapImpl: only the members this project calls.
package org.gardavan.moql;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity map over a hash map.
 */
public class EntityMapImpl implements EntityMap {
    protected final Map<String, Object> entities;

    public EntityMapImpl() {
        this.entities = new HashMap<String, Object>();
    }

    /**
     * The map's entries become the entities (a copy; the map is not changed).
     */
    public EntityMapImpl(Map<String, Object> entities) {
        this.entities = new HashMap<String, Object>(entities);
    }

    @Override
    public void putEntity(String name, Object entity) {
        entities.put(name, entity);
    }

    @Override
    public Object getEntity(String name) {
        if (entities.containsKey(name)) {
            return entities.get(name);
        }
        // Longest known prefix first, so "a.b.c" tries the entity "a.b" before "a".
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
            Object entity = entities.get(name.substring(0, dot));
            String member = name.substring(dot + 1);
            if (entity instanceof EntityMap) {
                return ((EntityMap) entity).getEntity(member);
            }
            if (entity instanceof Map) {
                return new EntityMapImpl((Map<String, Object>) entity).getEntity(member);
            }
        }
        return null;
    }
}
