// Stand-in for the maker's EmbededEngineOperator: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Marks an operator that runs its children itself, so the engine leaves them alone.
 */
public interface EmbededEngineOperator extends Operator {
}
