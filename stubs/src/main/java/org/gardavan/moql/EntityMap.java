// Stand-in for the maker's EntityMap: only the members this project calls.
package org.gardavan.moql;

/**
 * Named entities a condition can refer to: a row's columns by name, or whole objects (such as
 * an operator's feature map) whose members are named "entity.member".
 */
public interface EntityMap {
    void putEntity(String name, Object entity);

    /**
     * The entity of that name. A dotted name that is not itself an entity is resolved as a path:
     * "op1.idle" is the member "idle" of the entity "op1" when that entity is a map or an
     * EntityMap. Null when nothing of that name exists.
     */
    Object getEntity(String name);
}
