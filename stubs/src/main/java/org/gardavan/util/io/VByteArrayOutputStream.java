// Stand-in for the maker's VByteArrayOutputStream: only the members this project calls.
package org.gardavan.util.io;

import java.io.ByteArrayOutputStream;

/**
 * A growable in-memory byte buffer.
 */
public class VByteArrayOutputStream extends ByteArrayOutputStream {
}
