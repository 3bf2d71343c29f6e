// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Names shared by the operators' parameters.
 */
public interface SengeeOperatorConstants {
    /** The parameter group naming the settings (a data source, a file system) an operator uses. */
    String PARAM_SETTING_SERVICE = "settingService";

    /** Entity types that readers and writers report in their IO actions. */
    String ET_CSV = "csv";
    String ET_JSON = "json";
    String ET_YAML = "yaml";
    String ET_EXCEL = "excel";
    String ET_PROTOBUF = "protobuf";

    /** The charset a stream's text is in (a stream metadata key). */
    String STREAM_META_CHARSET = "charset";
}
