// Stand-in for the maker's ParameterEntry: only the members this project calls.
package org.gardavan.moo.opa;

/**
 * One parameter of a tool.
 */
public class ParameterEntry {
    protected String name;
    protected String type;
    protected String description;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
