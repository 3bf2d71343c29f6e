// Stand-in for the maker's TableHead: only the members this project calls.
package org.gardavan.configx.parameter;

/**
 * The column list of a parameter table ({@code <head>}): one {@link Parameter} per column, its
 * value (if any) being the column's default.
 */
public class TableHead extends GroupParameter {
    public TableHead() {
        super("head");
    }
}
