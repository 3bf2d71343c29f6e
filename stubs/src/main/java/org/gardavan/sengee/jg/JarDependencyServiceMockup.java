// Stand-in for the maker's JarDependencyServiceMockup: only the members this project calls.
package org.gardavan.sengee.jg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process jar dependency service: remembers the latest stamp of each jar and logs changes.
 */
public class JarDependencyServiceMockup implements JarDependencyService {
    protected static final Logger logger = LoggerFactory
            .getLogger(JarDependencyServiceMockup.class);

    protected final Map<String, String> jarStamps = new ConcurrentHashMap<String, String>();

    public void registJarStamp(String jarName, String stamp) {
        String old = jarStamps.put(jarName, stamp);
        if (old == null) {
            logger.info("Jar registered: {} ({})", jarName, stamp);
        } else if (!old.equals(stamp)) {
            logger.info("Jar changed: {} ({} -> {})", jarName, old, stamp);
        }
    }

    /**
     * The latest stamp registered for a jar, or null.
     */
    public String getJarStamp(String jarName) {
        return jarStamps.get(jarName);
    }
}
