// Stand-in for the maker's OpParameterHelper: only the members this project calls.
package org.gardavan.sengee.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.moql.engine.MoqlEngine;

/**
 * Operator and settings parameters may be arranged in tabs for the editor: a tab is a nested
 * group named "tab" or "tab" followed by a non-lowercase character (such as "tab1", "Tab_2",
 * "tabAdvanced"; not "table"). Stripping lifts the
 * parameters of every tab, nested tabs included, into the group itself and drops the tabs, so
 * callers find them by name directly.
 */
public abstract class OpParameterHelper {
    public static final String TAB_PREFIX = "tab";

    public static void stripOffTabParameter(GroupParameter groupParameter) {
        if (groupParameter == null) {
            return;
        }
        List<Parameterization> lifted = new ArrayList<Parameterization>();
        Iterator<? extends Parameterization> it = groupParameter.getParameters().iterator();
        while (it.hasNext()) {
            Parameterization parameter = it.next();
            if (isTab(parameter)) {
                GroupParameter tab = (GroupParameter) parameter;
                stripOffTabParameter(tab);
                lifted.addAll(tab.getParameters());
                it.remove();
            }
        }
        for (Parameterization parameter : lifted) {
            groupParameter.addParameter(parameter);
        }
    }

    protected static boolean isTab(Parameterization parameter) {
        if (!(parameter instanceof GroupParameter)) {
            return false;
        }
        String name = parameter.getName();
        if (name == null || !name.regionMatches(true, 0, TAB_PREFIX, 0, TAB_PREFIX.length())) {
            return false;
        }
        // "tab", "tab1", "tab_x", "tabAdvanced" are tabs; "table" or "tablet" are not.
        return name.length() == TAB_PREFIX.length()
                || !Character.isLowerCase(name.charAt(TAB_PREFIX.length()));
    }

    /**
     * Each parameter of the group compiled as a MOQL operand (MoqlEngine.createOperand), by its
     * name, in the group's order; an empty map for no group. An operand that does not compile is
     * refused.
     */
    public static Map<String, Operand> readOperandParameter(GroupParameter groupParameter) {
        Map<String, Operand> operands = new LinkedHashMap<String, Operand>();
        if (groupParameter == null) {
            return operands;
        }
        for (Parameterization parameter : groupParameter.getParameters()) {
            String value = ((Parameter) parameter).getValue();
            try {
                operands.put(parameter.getName(), MoqlEngine.createOperand(value == null ? "" : value));
            } catch (MoqlException e) {
                throw new IllegalArgumentException(String.format("Parameter '%s' is not a valid operand: %s",
                        parameter.getName(), e.getMessage()), e);
            }
        }
        return operands;
    }
}
