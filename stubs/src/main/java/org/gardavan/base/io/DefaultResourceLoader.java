// Stand-in for the maker's DefaultResourceLoader: only the members this project calls.
package org.gardavan.base.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Resolves "classpath:name" through the class loader, and "file:path" or any other location as
 * a file path.
 */
public class DefaultResourceLoader implements ResourceLoader {

    public static final String CLASSPATH_PREFIX = "classpath:";
    public static final String FILE_PREFIX = "file:";

    protected ClassLoader classLoader;

    public DefaultResourceLoader() {
        this(null);
    }

    public DefaultResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    protected ClassLoader getClassLoader() {
        if (classLoader != null) {
            return classLoader;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : DefaultResourceLoader.class.getClassLoader();
    }

    @Override
    public Resource getResource(String location) {
        if (location == null) {
            throw new IllegalArgumentException("Resource location is null!");
        }
        if (location.startsWith(CLASSPATH_PREFIX)) {
            String name = location.substring(CLASSPATH_PREFIX.length());
            String path = name.startsWith("/") ? name.substring(1) : name;
            return () -> {
                InputStream is = getClassLoader().getResourceAsStream(path);
                if (is == null) {
                    throw new FileNotFoundException(String.format(
                            "Resource '%s' is not found in class path!", location));
                }
                return is;
            };
        }
        String path = location.startsWith(FILE_PREFIX)
                ? location.substring(FILE_PREFIX.length())
                : location;
        return () -> new FileInputStream(path);
    }
}
