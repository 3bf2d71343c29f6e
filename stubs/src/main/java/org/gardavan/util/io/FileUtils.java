// Stand-in for the maker's FileUtils: only the members this project calls.
package org.gardavan.util.io;

import java.io.File;

public abstract class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it. Returns whether the path is gone.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
