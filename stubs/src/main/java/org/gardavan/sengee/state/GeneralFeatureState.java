// Stand-in for the maker's GeneralFeatureState: only the members this project calls.
package org.gardavan.sengee.state;

import java.io.Serializable;

import org.gardavan.base.types.DataType;

/**
 * Mutable feature state. Equality is identity, so a state may change its value while it sits in a
 * set.
 */
public class GeneralFeatureState implements FeatureState, Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected DataType dataType;
    protected volatile Object value;

    public GeneralFeatureState(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
