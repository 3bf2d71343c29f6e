// Stand-in for the maker's IOType: only the members this project calls.
package org.gardavan.sengee.io;

/**
 * Direction of an IO action seen from the operator.
 */
public enum IOType {
    INPUT, OUTPUT
}
