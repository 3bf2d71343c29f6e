// Stand-in for the maker's RowParameter: only the members this project calls.
package org.gardavan.configx.parameter;

/**
 * One row of a parameter table ({@code <row>}): a group of cell parameters named by column.
 */
public class RowParameter extends GroupParameter {
    public RowParameter() {
        super("row");
    }
}
