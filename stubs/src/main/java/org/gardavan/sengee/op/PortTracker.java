// Stand-in for the maker's PortTracker: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Traffic counters of one operator port.
 */
public interface PortTracker {
    String getName();

    long getPacketCount();

    long getProcessedCount();

    long getMaxCachedCount();

    double getInputRate();
}
