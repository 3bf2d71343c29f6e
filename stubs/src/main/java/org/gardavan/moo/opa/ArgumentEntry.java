// Stand-in for the maker's ArgumentEntry: only the members this project calls.
package org.gardavan.moo.opa;

/**
 * One argument of a tool call.
 */
public class ArgumentEntry {
    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
