// Stand-in for the maker's ResourceLoader: only the members this project calls.
package org.gardavan.base.io;

public interface ResourceLoader {

    /** "classpath:name" for a class path resource, "file:path" or a plain path for a file. */
    Resource getResource(String location);
}
