// Stand-in for the maker's Parameter: only the members this project calls.
package org.gardavan.configx.parameter;

/**
 * A named parameter with a text value; the value is null when the XML gave none.
 */
public class Parameter implements Parameterization {
    protected String name;
    protected String value;

    public Parameter(String name) {
        this.name = name;
    }

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
