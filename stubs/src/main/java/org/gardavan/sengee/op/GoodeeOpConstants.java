// Stand-in for the maker's GoodeeOpConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Keys of the stream metadata map that stream readers hand on.
 */
public abstract class GoodeeOpConstants {
    public static final String STREAM_META_SIZE = "size";
    public static final String STREAM_META_LAST_MODIFIED_TIME = "lastModifiedTime";
    public static final String STREAM_META_OWNER = "owner";
}
