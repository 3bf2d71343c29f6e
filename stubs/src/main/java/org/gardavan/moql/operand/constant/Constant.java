// Stand-in for the maker's Constant: only the members this project calls.
package org.gardavan.moql.operand.constant;

import org.gardavan.moql.EntityMap;
import org.gardavan.moql.Operand;

/**
 * An operand whose value does not depend on the entities.
 */
public class Constant implements Operand {
    protected final Object value;

    public Constant(Object value) {
        this.value = value;
    }

    @Override
    public Object operate(EntityMap entityMap) {
        return value;
    }

    @Override
    public Object operate(Object[] row) {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
