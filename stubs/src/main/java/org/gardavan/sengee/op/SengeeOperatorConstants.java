// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Entity types that readers and writers report in their IO actions, and stream metadata keys.
 */
public abstract class SengeeOperatorConstants {
    public static final String ET_CSV = "csv";
    public static final String ET_JSON = "json";
    public static final String ET_YAML = "yaml";
    public static final String ET_EXCEL = "excel";
    public static final String ET_PROTOBUF = "protobuf";

    /** The charset a stream's text is in (a stream metadata key). */
    public static final String STREAM_META_CHARSET = "charset";
}
