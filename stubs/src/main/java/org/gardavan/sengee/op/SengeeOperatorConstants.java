// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Names shared by the operators' parameters.
 */
public interface SengeeOperatorConstants {
    /** The parameter group naming the settings (a data source, a file system) an operator uses. */
    String PARAM_SETTING_SERVICE = "settingService";

    /** The stream metadata key of the stream's type (a file format such as "mp3" or "jpg"). */
    String STREAM_META_TYPE = "type";
}
