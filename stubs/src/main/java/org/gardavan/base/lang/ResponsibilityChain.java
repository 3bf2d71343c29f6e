// Stand-in for the maker's ResponsibilityChain: only the members this project calls.
package org.gardavan.base.lang;

/**
 * A chain of handlers, each knowing the next one.
 */
public abstract class ResponsibilityChain {
    public interface ChainNode {
        ChainNode getNext();

        /** Sets the next node and returns the one it replaced. */
        ChainNode setNext(ChainNode next);
    }
}
