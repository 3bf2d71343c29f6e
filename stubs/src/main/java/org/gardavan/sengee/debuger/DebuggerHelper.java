// Stand-in for the maker's DebuggerHelper: only the members this project calls.
package org.gardavan.sengee.debuger;

import org.gardavan.sengee.op.Operator;

/**
 * Debugging switches. Output caching is off unless the JVM runs with
 * -Dsengee.debug.cacheMode=true.
 */
public abstract class DebuggerHelper {
    public static final String PROP_CACHE_MODE = "sengee.debug.cacheMode";

    /**
     * Whether the outputs of this operator get a cache interceptor in a debuggable engine.
     */
    public static boolean isCacheMode(Operator operator) {
        if (operator == null) {
            return false;
        }
        return Boolean.parseBoolean(System.getProperty(PROP_CACHE_MODE, "false"));
    }
}
