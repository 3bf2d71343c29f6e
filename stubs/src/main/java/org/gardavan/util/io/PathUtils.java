// Stand-in for the maker's PathUtils: only the members this project calls.
package org.gardavan.util.io;

public abstract class PathUtils {

    /** The last segment of a '/' or '\' separated path: "a/b/c.txt" gives "c.txt"; null gives null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int inx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return inx == -1 ? path : path.substring(inx + 1);
    }

    /** Joins a folder and a name with exactly one '/': ("lib", "a.json") gives "lib/a.json". */
    public static String applyPath(String path, String name) {
        if (path == null || path.isEmpty()) {
            return name;
        }
        if (name == null || name.isEmpty()) {
            return path;
        }
        boolean endSlash = path.endsWith("/") || path.endsWith("\\");
        boolean startSlash = name.startsWith("/") || name.startsWith("\\");
        if (endSlash && startSlash) {
            return path + name.substring(1);
        }
        if (endSlash || startSlash) {
            return path + name;
        }
        return path + "/" + name;
    }

    /**
     * Resolves relativePath against the folder of path: ("./log/", "t.log") gives "./log/t.log",
     * ("conf/a.yml", "b.yml") gives "conf/b.yml". A path without a folder yields relativePath.
     */
    public static String applyRelativePath(String path, String relativePath) {
        int inx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (inx == -1) {
            return relativePath;
        }
        String folder = path.substring(0, inx + 1);
        if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
            relativePath = relativePath.substring(1);
        }
        return folder + relativePath;
    }

    /** The file name without its last extension: "a/b/c.tar.gz" gives "c.tar". */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int inx = name == null ? -1 : name.lastIndexOf('.');
        return inx == -1 ? name : name.substring(0, inx);
    }

    /** The file name's last extension without the dot: "a/b/c.png" gives "png", "c" gives "". */
    public static String getFileNameExtension(String path) {
        String name = getFileName(path);
        int inx = name == null ? -1 : name.lastIndexOf('.');
        return inx == -1 ? "" : name.substring(inx + 1);
    }
}
