// Stand-in for the maker's ClassLoaderUtils: only the members this project calls.
package org.gardavan.lang.util;

/**
 * Class loader helpers.
 */
public abstract class ClassLoaderUtils {
    /**
     * The current thread's context class loader, else the loader of this class, else the system
     * class loader.
     */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader loader = null;
        try {
            loader = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException e) {
            // fall through
        }
        if (loader == null) {
            loader = ClassLoaderUtils.class.getClassLoader();
        }
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return loader;
    }
}
