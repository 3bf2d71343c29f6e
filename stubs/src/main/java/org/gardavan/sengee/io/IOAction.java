// Stand-in for the maker's IOAction: only the members this project calls.
package org.gardavan.sengee.io;

/**
 * One read or write an operator reports: which operator of which task, the entity, and how many
 * rows (count) and bytes (size); -1 means unknown.
 */
public interface IOAction {
    IOType getIOType();

    IOEntity getIOEntity();

    String getOperatorId();

    String getOperatorName();

    String getFromOperatorId();

    String getProcessGraphId();

    String getProcessJobId();

    String getProcessTaskId();

    int getCount();

    long getSize();
}
