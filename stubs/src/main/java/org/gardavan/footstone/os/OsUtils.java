// Stand-in for the maker's OsUtils: only the members this project calls.
package org.gardavan.footstone.os;

public abstract class OsUtils {
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
