package org.gardavan.oyez.op.processing.util;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.moql.DataSetMap;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.Selector;
import org.gardavan.moql.engine.MoqlEngine;

public class MoqlUtils {
    /**
     * A MoqlException is rethrown as an unchecked exception, so callers can tell a
     * failed query from one with no rows.
     */
    public static List<Object[]> execute(String sql, DataSetMap dataSetMap) {
        List<Object[]> result = new ArrayList<>();
        try {
            Selector selector = MoqlEngine.createSelector(sql);
            selector.select(dataSetMap);
            RecordSet recordSet = selector.getRecordSet();
            result.addAll(recordSet.getRecords());
        } catch (MoqlException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
