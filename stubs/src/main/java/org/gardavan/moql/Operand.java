// Stand-in for the maker's Operand: only the members this project calls.
package org.gardavan.moql;

/**
 * An expression evaluated over named entities.
 */
public interface Operand {
    Object operate(EntityMap entityMap);
}
