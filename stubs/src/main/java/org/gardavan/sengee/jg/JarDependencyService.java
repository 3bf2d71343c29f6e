// Stand-in for the maker's JarDependencyService: only the members this project calls.
package org.gardavan.sengee.jg;

/**
 * Keeps track of the jar versions a let loads: SengeeJarGate registers a stamp (length and
 * modification time) each time it first sees a jar or sees it changed.
 */
public interface JarDependencyService {
    void registJarStamp(String jarName, String stamp);
}
