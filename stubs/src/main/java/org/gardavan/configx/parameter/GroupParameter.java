// Stand-in for the maker's GroupParameter: only the members this project calls.
package org.gardavan.configx.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered, named group of parameters (the {@code <parameters>} element, or a nested
 * {@code <parametergroup>}). Value getters look at the direct {@link Parameter} children only;
 * a missing parameter or a blank value yields the given default.
 */
public class GroupParameter implements Parameterization {
    protected String name;
    protected List<Parameterization> parameters = new ArrayList<Parameterization>();

    public GroupParameter() {
    }

    public GroupParameter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The live list: changes to it change the group.
     */
    public List<Parameterization> getParameters() {
        return parameters;
    }

    /**
     * Adds the parameter, replacing one of the same name.
     */
    public void addParameter(Parameterization parameter) {
        for (int i = 0; i < parameters.size(); i++) {
            Parameterization p = parameters.get(i);
            if (p.getName() != null && p.getName().equals(parameter.getName())) {
                parameters.set(i, parameter);
                return;
            }
        }
        parameters.add(parameter);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parameterization> T getParameter(String name) {
        for (Parameterization p : parameters) {
            if (p.getName() != null && p.getName().equals(name)) {
                return (T) p;
            }
        }
        return null;
    }

    public Parameterization removeParameter(String name) {
        Parameterization p = getParameter(name);
        if (p != null) {
            parameters.remove(p);
        }
        return p;
    }

    /**
     * The value of the named plain parameter, or null when there is none.
     */
    public String getParameterValue(String name) {
        Parameterization p = getParameter(name);
        if (p instanceof Parameter) {
            return ((Parameter) p).getValue();
        }
        return null;
    }

    /**
     * The value of the named plain parameter, or defaultValue when it is missing or has no value.
     */
    public String getParameterValue(String name, String defaultValue) {
        String v = getParameterValue(name);
        return v == null ? defaultValue : v;
    }

    public int getParameterValueAsInt(String name) {
        return Integer.parseInt(required(name));
    }

    public int getParameterValueAsInt(String name, int defaultValue) {
        String v = blankToNull(getParameterValue(name));
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public long getParameterValueAsLong(String name, long defaultValue) {
        String v = blankToNull(getParameterValue(name));
        return v == null ? defaultValue : Long.parseLong(v);
    }

    /**
     * "true" (any case) is true, any other non-blank value is false.
     */
    public boolean getParameterValueAsBoolean(String name, boolean defaultValue) {
        String v = blankToNull(getParameterValue(name));
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    protected String required(String name) {
        String v = blankToNull(getParameterValue(name));
        if (v == null) {
            throw new IllegalArgumentException(String.format("Parameter '%s' has no value!", name));
        }
        return v;
    }

    protected static String blankToNull(String v) {
        if (v == null) {
            return null;
        }
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * The named parameter; a missing one is refused.
     */
    public <T extends Parameterization> T checkAndGetParameter(String name) {
        T p = getParameter(name);
        if (p == null) {
            throw new IllegalArgumentException(String.format("There is no parameter '%s'!", name));
        }
        return p;
    }

    @Override
    public String toString() {
        return String.valueOf(name) + parameters;
    }

    public boolean getParameterValueAsBoolean(String name) {
        return Boolean.parseBoolean(required(name));
    }

    /**
     * The value of a parameter that holds code or a template: the graph XML has already undone
     * its escapes, so this is the value, or defaultValue when it is missing.
     */
    public String getDecodeValue(String name, String defaultValue) {
        return getParameterValue(name, defaultValue);
    }

    public double getParameterValueAsDouble(String name) {
        return Double.parseDouble(required(name));
    }

    public double getParameterValueAsDouble(String name, double defaultValue) {
        String v = blankToNull(getParameterValue(name));
        return v == null ? defaultValue : Double.parseDouble(v);
    }

    /** The first character of the named parameter's value; a missing or empty value throws. */
    public char getParameterValueAsChar(String name) {
        String v = getParameterValue(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException(String.format("Parameter '%s' has no value!", name));
        }
        return v.charAt(0);
    }

    public float getParameterValueAsFloat(String name, float defaultValue) {
        String v = blankToNull(getParameterValue(name));
        return v == null ? defaultValue : Float.parseFloat(v);
    }

    /**
     * The first character of the value; an escape such as "\\t" gives the tab, and a missing or
     * empty value gives defaultValue.
     */
    public char getParameterValueAsChar(String name, char defaultValue) {
        String v = getParameterValue(name);
        if (v == null || v.isEmpty()) {
            return defaultValue;
        }
        if (v.length() == 2 && v.charAt(0) == '\\') {
            switch (v.charAt(1)) {
                case 't':
                    return '\t';
                case 'n':
                    return '\n';
                case '0':
                    return '\0';
                default:
                    return v.charAt(1);
            }
        }
        return v.charAt(0);
    }
}
