// Stand-in for the maker's IntWrapper: only the members this project calls.
package org.gardavan.base.lang;

/**
 * A mutable int, for counters kept in maps, or an index a method hands back to its caller.
 */
public class IntWrapper {
    protected int value;

    public IntWrapper(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
