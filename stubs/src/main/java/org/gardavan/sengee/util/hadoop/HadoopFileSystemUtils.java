// Stand-in for the maker's HadoopFileSystemUtils: only the members this project calls.
package org.gardavan.sengee.util.hadoop;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.FileSystem;

/**
 * The file systems that readers have opened and not yet released.
 */
public abstract class HadoopFileSystemUtils {
    protected static final Set<FileSystem> fileSystems = ConcurrentHashMap.newKeySet();

    public static void addFileSystem(FileSystem fileSystem) {
        fileSystems.add(fileSystem);
    }

    public static void removeFileSystem(FileSystem fileSystem) {
        fileSystems.remove(fileSystem);
    }

    public static boolean isOpened(FileSystem fileSystem) {
        return fileSystems.contains(fileSystem);
    }
}
