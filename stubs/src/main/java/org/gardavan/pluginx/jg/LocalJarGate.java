// Stand-in for the maker's LocalJarGate: only the members this project calls.
package org.gardavan.pluginx.jg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/** Serves jars from a local lib folder: a jar name is a path relative to that folder. */
public class LocalJarGate implements JarGate {

    protected final File libDir;

    public LocalJarGate(String localLibPath) throws IOException {
        if (localLibPath == null || localLibPath.isEmpty()) {
            throw new IllegalArgumentException("The local lib path is empty!");
        }
        this.libDir = new File(localLibPath);
        if (!libDir.isDirectory() && !libDir.mkdirs()) {
            throw new IOException(String.format("Couldn't create local lib folder '%s'!",
                    localLibPath));
        }
    }

    public File getLibDir() {
        return libDir;
    }

    @Override
    public URL getJarURL(String jarName) throws IOException {
        if (jarName == null || jarName.isEmpty()) {
            throw new FileNotFoundException("The jar name is empty!");
        }
        File jarFile = new File(libDir, jarName);
        if (!jarFile.isFile()) {
            throw new FileNotFoundException(String.format("There is no jar '%s' in '%s'!",
                    jarName, libDir.getPath()));
        }
        return jarFile.getAbsoluteFile().toURI().toURL();
    }
}
