/*
 * Narrows a row set written at a breakpointed port to the rows that satisfy the breakpoint's
 * condition. The condition is compiled once into a MOQL filter in the constructor. match binds
 * that filter to the current column names and tests each row. DebuggableOyezEngine treats a null
 * result as no break and any non-null result as the data to pause on.
 */
package org.gardavan.oyez.debugger;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.engine.MoqlEngine;
import org.gardavan.sengee.debuger.Breakpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionBreaker implements Serializable {
    protected static Logger logger = LoggerFactory.getLogger(ConditionBreaker.class);

    protected Breakpoint breakpoint;
    protected Filter filter;

    /**
     * A null condition leaves filter null, so every write matches. A condition that cannot be
     * parsed throws MoqlException and no breaker is built.
     */
    public ConditionBreaker(Breakpoint breakpoint) throws MoqlException {
        Validate.notNull(breakpoint, "breakpoint is null!");
        this.breakpoint = breakpoint;
        if (breakpoint.getCondition() != null) {
            filter = MoqlEngine.createFilter(breakpoint.getCondition());
        }
    }

    public Breakpoint getBreakpoint() {
        return breakpoint;
    }

    /**
     * Example: three rows where only the second passes give a new row set holding that one row,
     * with the same name and metadata. If no row passes, or every evaluation throws, the result is
     * null. A row whose test throws is logged and dropped.
     */
    public PlRowSet match(PlRowSet plRowSet) {
        if (filter == null) {
            return plRowSet;
        }
        // Bound on every call because the column layout comes from each incoming row set.
        String[] columns = getColumns(plRowSet.getColumnSetMetadata());
        filter.bind(columns);
        List<Object[]> rows = new LinkedList<Object[]>();
        for (Object[] row : plRowSet.getRows()) {
            try {
                // Only the rows that match are kept.
                if (filter.isMatch(row)) {
                    rows.add(row);
                }
            } catch (Throwable t) {
                logger.info("Match data failed!", t);
            }
        }
        if (rows.size() > 0) {
            PlRowSet nRowSet = new GeneralPlRowSet(plRowSet.getName(),
                    plRowSet.getColumnSetMetadata());
            nRowSet.addRows(rows);
            return nRowSet;
        }
        return null;
    }

    /**
     * Collects the column names in the metadata's iteration order into an array sized by
     * getColumnsCount.
     */
    protected String[] getColumns(ColumnSetMetadata columnSetMetadata) {
        String[] columns = new String[columnSetMetadata.getColumnsCount()];
        int i = 0;
        for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
            columns[i++] = columnMetadata.getName();
        }
        return columns;
    }
}
