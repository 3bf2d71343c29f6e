// Stand-in for the maker's StructureDataFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter;

import org.gardavan.base.lang.Pair;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.moql.EntityMap;

/**
 * Flattens one structured record (the entities of an entity map) into the column values of its
 * metadata and hands them, as (column, value) pairs in column order, to the listener.
 */
public abstract class StructureDataFlatter {
    protected DataListener<Pair<String, Object>> dataListener;

    public void setDataListener(DataListener<Pair<String, Object>> dataListener) {
        this.dataListener = dataListener;
    }

    public abstract void structure(EntityMap entityMap);
}
