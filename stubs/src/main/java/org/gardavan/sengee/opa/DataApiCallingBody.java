// Stand-in for the maker's DataApiCallingBody: only the members this project calls.
package org.gardavan.sengee.opa;

import java.util.Map;

/**
 * A call of a data API (a stored process graph) by name, with its variables.
 */
public class DataApiCallingBody {
    protected String name;
    protected Map<String, String> parameters;

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
