// Stand-in for the maker's CallEntry: only the members this project calls.
package org.gardavan.moo.opa;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A call of a tool (function) with its arguments, and its result once run.
 */
public class CallEntry {
    protected String function;
    protected List<ArgumentEntry> arguments = new LinkedList<ArgumentEntry>();
    protected String result;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public List<ArgumentEntry> getArguments() {
        return arguments;
    }

    /**
     * The arguments by name, in their order.
     */
    public Map<String, String> getArgumentMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (ArgumentEntry argumentEntry : arguments) {
            map.put(argumentEntry.getName(), argumentEntry.getValue());
        }
        return map;
    }

    public String getResult() {
        return result;
    }
}
