// Stand-in for the maker's ThreadLocalContext: only the members this project calls.
package org.gardavan.util.thread;

import java.util.HashMap;
import java.util.Map;

/** Named values kept per thread. */
public abstract class ThreadLocalContext {

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal
            .withInitial(HashMap::new);

    public static Object getProperty(String name) {
        return CONTEXT.get().get(name);
    }

    public static void setProperty(String name, Object value) {
        CONTEXT.get().put(name, value);
    }
}
