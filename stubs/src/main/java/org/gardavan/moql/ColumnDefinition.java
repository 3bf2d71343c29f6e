// Stand-in for the maker's ColumnDefinition: only the members this project calls.
package org.gardavan.moql;

/** One column of a record set: its name. */
public class ColumnDefinition {
    protected final String name;

    public ColumnDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
