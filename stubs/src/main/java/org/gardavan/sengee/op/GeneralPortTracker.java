// Stand-in for the maker's GeneralPortTracker: only the members this project calls.
package org.gardavan.sengee.op;

import java.io.Serializable;

/**
 * Counters of one port: row sets written (packets), rows written (processed), the highest number
 * of rows waiting in the port, and the last measured rows per second.
 */
public class GeneralPortTracker implements PortTracker, Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected volatile long packetCount;
    protected volatile long processedCount;
    protected volatile long maxCachedCount;
    protected volatile double inputRate;

    public GeneralPortTracker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(long packetCount) {
        this.packetCount = packetCount;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    public long getMaxCachedCount() {
        return maxCachedCount;
    }

    public void setMaxCachedCount(long maxCachedCount) {
        this.maxCachedCount = maxCachedCount;
    }

    public double getInputRate() {
        return inputRate;
    }

    public void setInputRate(double inputRate) {
        this.inputRate = inputRate;
    }

    @Override
    public String toString() {
        return String.format("%s(packets=%d, rows=%d, maxCached=%d, rate=%.2f/s)", name,
                packetCount, processedCount, maxCachedCount, inputRate);
    }
}
