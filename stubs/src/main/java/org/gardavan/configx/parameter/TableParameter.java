// Stand-in for the maker's TableParameter: only the members this project calls.
package org.gardavan.configx.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named table of parameters ({@code <parametertable>}): a head naming the columns and rows of
 * cell values.
 */
public class TableParameter implements Parameterization {
    protected String name;
    protected TableHead head;
    protected List<RowParameter> rows = new ArrayList<RowParameter>();

    public TableParameter(String name, TableHead head) {
        this.name = name;
        this.head = head == null ? new TableHead() : head;
    }

    @Override
    public String getName() {
        return name;
    }

    public TableHead getHead() {
        return head;
    }

    /**
     * The rows, in document order; the live list.
     */
    public List<RowParameter> getParameters() {
        return rows;
    }
}
