// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Names shared by the operators' parameters.
 */
public interface SengeeOperatorConstants {
    /** The parameter group naming the settings (a data source, a file system) an operator uses. */
    String PARAM_SETTING_SERVICE = "settingService";

    /** The stream metadata naming the charset of a stream's text (such as a zip's entry names). */
    String STREAM_META_CHARSET = "charset";

    /** The script functions that take one row, or a list of rows, and a data listener. */
    String PROCESS_ROW = "processRow";
    String PROCESS_ROWS = "processRows";

    /** The stream meta that names a stream's language. */
    String STREAM_META_LANGUAGE = "language";

    /** Stream metadata: the stream's type (file extension). */
    String STREAM_META_TYPE = "type";
    /** Image metadata: width and height in pixels. */
    String IMAGE_META_WIDTH = "width";
    String IMAGE_META_HEIGHT = "height";

    /** The group naming a model of the model repository (modelId, modelVersion). */
    String PARAM_MODEL_SERVICE = "modelService";

    /** Entity types that readers and writers report in their IO actions. */
    String ET_CSV = "csv";
    String ET_JSON = "json";
    String ET_YAML = "yaml";
    String ET_EXCEL = "excel";
    String ET_PROTOBUF = "protobuf";
}
