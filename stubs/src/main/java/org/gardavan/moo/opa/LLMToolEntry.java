// Stand-in for the maker's LLMToolEntry: only the members this project calls.
package org.gardavan.moo.opa;

import java.util.LinkedList;
import java.util.List;

/**
 * A tool an agent may call: its name, description and parameters.
 */
public class LLMToolEntry {
    protected String id;
    protected String name;
    protected String description;
    protected List<ParameterEntry> parameters = new LinkedList<ParameterEntry>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<ParameterEntry> getParameters() {
        return parameters;
    }
}
