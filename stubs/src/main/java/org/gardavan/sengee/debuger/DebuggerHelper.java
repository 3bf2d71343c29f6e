// Stand-in for the maker's DebuggerHelper: only the members this project calls.
package org.gardavan.sengee.debuger;

import org.gardavan.sengee.op.Operator;

/**
 * Debugging switches.
 */
public abstract class DebuggerHelper {

    /**
     * Whether the outputs of this operator get a cache interceptor in a debuggable engine: every
     * operator's do, since an interceptor caches only once a cachepoint is set on it.
     */
    public static boolean isCacheMode(Operator operator) {
        return operator != null;
    }
}
