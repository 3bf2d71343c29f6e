// Stand-in for the maker's ShellHelper: only the members this project calls.
package org.gardavan.footstone.shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Names and runs the per-platform shell scripts (".sh" with sh, ".bat" with cmd on Windows). */
public abstract class ShellHelper {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The script file name for a base name: "XOperator" gives "XOperator.sh" (".bat" on Windows). */
    public static String getShellScriptName(String name) {
        return name + (isWindows() ? ".bat" : ".sh");
    }

    /** Starts the script with the platform shell; args may be null. */
    public static Process execShellScript(String script, String[] args) throws IOException {
        List<String> command = new ArrayList<String>();
        if (isWindows()) {
            command.add("cmd");
            command.add("/c");
        } else {
            command.add("sh");
        }
        command.add(script);
        if (args != null) {
            for (String arg : args) {
                command.add(arg);
            }
        }
        return new ProcessBuilder(command).start();
    }
}
