// Stand-in for the maker's JarGate: only the members this project calls.
package org.gardavan.pluginx.jg;

import java.io.IOException;
import java.net.URL;

/** Gives the local URL of a named jar, for class loaders. */
public interface JarGate {

    URL getJarURL(String jarName) throws IOException;
}
