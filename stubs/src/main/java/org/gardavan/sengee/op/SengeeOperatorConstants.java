// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

public abstract class SengeeOperatorConstants {
    /** The operator parameter group naming its data-source settings. */
    public static final String PARAM_SETTING_SERVICE = "settingService";
}
