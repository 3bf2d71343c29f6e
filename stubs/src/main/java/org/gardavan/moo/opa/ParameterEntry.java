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

    protected boolean option;
    protected String[] defaultValues;

    /** Whether the tool may be called without this parameter. */
    public boolean isOption() {
        return option;
    }

    /** The values the parameter may take (null: any). */
    public String[] getDefaultValues() {
        return defaultValues;
    }
}
