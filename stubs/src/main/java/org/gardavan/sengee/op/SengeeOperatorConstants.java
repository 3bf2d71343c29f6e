// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Names shared by the operators' parameters.
 */
public abstract class SengeeOperatorConstants {
    /** The parameter group naming a settings service entry (see SettingServiceParameter). */
    public static final String PARAM_SETTING_SERVICE = "settingService";
}
