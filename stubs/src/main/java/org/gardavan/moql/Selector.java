// Stand-in for the maker's Selector: only the members this project calls.
package org.gardavan.moql;

/**
 * A compiled query; select runs it over data sets and keeps the result as its record set.
 */
public interface Selector {
    void select(DataSetMap dataSetMap) throws MoqlException;

    RecordSet getRecordSet();
}
