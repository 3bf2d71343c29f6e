// Stand-in for the maker's Parameterization: only the members this project calls.
package org.gardavan.configx.parameter;

/**
 * One named entry of a parameter tree: a plain parameter, a group, or a table.
 */
public interface Parameterization {
    String getName();
}
