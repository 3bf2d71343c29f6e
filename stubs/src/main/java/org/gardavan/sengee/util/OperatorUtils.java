// Stand-in for the maker's OperatorUtils: only the members this project calls.
package org.gardavan.sengee.util;

/**
 * Helpers of operators.
 */
public abstract class OperatorUtils {
    public static final String ENGINE_FS_URL = "engfs://oyez";

    /** The path of a file in the engine's own file system: "plan.pdf" gives "engfs://oyez/plan.pdf". */
    public static String buildEngineFilePath(String path) {
        return ENGINE_FS_URL + (path.startsWith("/") ? path : "/" + path);
    }
}
