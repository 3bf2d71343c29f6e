// Stand-in for the maker's Resource: only the members this project calls.
package org.gardavan.base.io;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {

    /** A new stream on the resource's content; a missing resource throws FileNotFoundException. */
    InputStream getInputStream() throws IOException;
}
