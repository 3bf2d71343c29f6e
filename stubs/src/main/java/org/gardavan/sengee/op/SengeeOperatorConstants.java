// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Parameter names shared by the operators.
 */
public interface SengeeOperatorConstants {
    /** The group naming the settings (such as a proxy) an operator uses: "serviceId". */
    String PARAM_SETTING_SERVICE = "settingService";
    /** Stream metadata: the stream's type (file extension). */
    String STREAM_META_TYPE = "type";
    /** Image metadata: width and height in pixels. */
    String IMAGE_META_WIDTH = "width";
    String IMAGE_META_HEIGHT = "height";
}
