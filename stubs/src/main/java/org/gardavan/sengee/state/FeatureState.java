// Stand-in for the maker's FeatureState: only the members this project calls.
package org.gardavan.sengee.state;

import org.gardavan.base.types.DataType;

/**
 * One named, typed value an operator publishes about its run (rows generated, idle, ...).
 */
public interface FeatureState {
    String getName();

    DataType getDataType();

    Object getValue();
}
