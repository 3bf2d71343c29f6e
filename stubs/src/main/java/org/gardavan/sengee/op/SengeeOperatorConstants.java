// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

public abstract class SengeeOperatorConstants {
    /** The script functions that take one row, or a list of rows, and a data listener. */
    public static final String PROCESS_ROW = "processRow";
    public static final String PROCESS_ROWS = "processRows";

    /** The stream meta that names a stream's language. */
    public static final String STREAM_META_LANGUAGE = "language";
}
