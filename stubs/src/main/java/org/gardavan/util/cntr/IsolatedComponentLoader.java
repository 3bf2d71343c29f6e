// Stand-in for the maker's IsolatedComponentLoader: only the members this project calls.
package org.gardavan.util.cntr;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL class loader that loads its own classes before its parent's (child first), except for
 * classes whose names start with a parent-first pattern and with none of the exclude patterns,
 * and java.* / javax.* classes, which come from the parent first. With no URLs every class comes
 * from the parent.
 *
 * Components are named child loaders of this one, each with its own URLs and the same rules, so
 * classes of two components stay apart while both see this loader's classes.
 */
public class IsolatedComponentLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    protected final String[] parentFirstPatterns;
    protected final String[] parentFirstExcludePatterns;
    protected final Map<String, IsolatedComponentLoader> components = new LinkedHashMap<String, IsolatedComponentLoader>();

    public IsolatedComponentLoader(URL[] urls, ClassLoader parent, String[] parentFirstPatterns,
            String[] parentFirstExcludePatterns) {
        super(urls == null ? new URL[0] : urls, parent);
        this.parentFirstPatterns = parentFirstPatterns == null ? new String[0] : parentFirstPatterns;
        this.parentFirstExcludePatterns = parentFirstExcludePatterns == null ? new String[0]
                : parentFirstExcludePatterns;
    }

    /**
     * Adds (or replaces) a named component loading from the given URLs.
     */
    public synchronized void registComponent(String name, URL[] urls) {
        IsolatedComponentLoader old = components.put(name,
                new IsolatedComponentLoader(urls, this, parentFirstPatterns, parentFirstExcludePatterns));
        if (old != null) {
            old.close();
        }
    }

    /**
     * Loads a class through the named component; with a null name, through this loader and then,
     * if it is not found, through each component in registration order.
     */
    public Class<?> loadComponentClass(String componentName, String className) throws ClassNotFoundException {
        if (componentName != null) {
            IsolatedComponentLoader component;
            synchronized (this) {
                component = components.get(componentName);
            }
            if (component == null) {
                throw new ClassNotFoundException(String.format("No component '%s' for class '%s'!", componentName,
                        className));
            }
            return Class.forName(className, true, component);
        }
        try {
            return Class.forName(className, true, this);
        } catch (ClassNotFoundException e) {
            IsolatedComponentLoader[] loaders;
            synchronized (this) {
                loaders = components.values().toArray(new IsolatedComponentLoader[0]);
            }
            for (IsolatedComponentLoader component : loaders) {
                try {
                    return Class.forName(className, true, component);
                } catch (ClassNotFoundException ignored) {
                    // try the next component
                }
            }
            throw e;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (isParentFirst(name)) {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        c = findClass(name);
                    }
                } else {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        c = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    protected boolean isParentFirst(String className) {
        if (className.startsWith("java.") || className.startsWith("javax.")) {
            return true;
        }
        boolean parentFirst = false;
        for (String pattern : parentFirstPatterns) {
            if (className.startsWith(pattern)) {
                parentFirst = true;
                break;
            }
        }
        if (!parentFirst) {
            return false;
        }
        for (String pattern : parentFirstExcludePatterns) {
            if (className.startsWith(pattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the components and this loader; classes already loaded stay usable.
     */
    @Override
    public void close() {
        synchronized (this) {
            for (IsolatedComponentLoader component : components.values()) {
                component.close();
            }
            components.clear();
        }
        try {
            super.close();
        } catch (IOException e) {
            // nothing more can be released
        }
    }
}
