// Stand-in for jep's MainInterpreter: only the members this project calls.
package jep;

/**
 * Holds the native library path that jep would load. The stand-in loads no native library (its
 * interpreters run python3 as a subprocess), so the path is only kept.
 */
public class MainInterpreter {
    private static String jepLibraryPath;

    public static void setJepLibraryPath(String path) {
        jepLibraryPath = path;
    }
}
