/*
 * Keeps the latest input and output row rates per port. From them it derives one input limit: the
 * output rate of the port whose input rate exceeds its output rate by the most seen so far. Input
 * rates are only stored. Each output report compares the two rates for that port.
 */
package org.gardavan.oyez.engine;

import java.util.HashMap;
import java.util.Map;

public class SpeedAnalyzer {
    protected double maxDiff = 0.0;

    protected Map<String, SpeedRecorder> speedRecorderMap = new HashMap<String, SpeedRecorder>();

    protected int inputLimit = 0;

    public void reportInputRate(String portId, double inputRate) {
        SpeedRecorder speedRecorder = getSpeedRecorder(portId);
        speedRecorder.inputRate = inputRate;
    }

    public int reportOutputRate(String portId, double outputRate) {
        SpeedRecorder speedRecorder = getSpeedRecorder(portId);
        speedRecorder.outputRate = outputRate;

        // Example: input 500 and output 300 give a diff of 200; if that beats maxDiff, the limit
        // becomes 300. maxDiff never decreases, and a port with no input report yet has input 0,
        // so its diff is negative and cannot set the limit.
        double diff = speedRecorder.inputRate - speedRecorder.outputRate;
        if (maxDiff < diff) {
            maxDiff = diff;
            inputLimit = (int) speedRecorder.outputRate;
        }

        return 0;
    }

    /**
     * Creates a recorder with both rates at 0 the first time a port id is seen.
     */
    protected SpeedRecorder getSpeedRecorder(String portId) {
        SpeedRecorder speedRecorder = speedRecorderMap.get(portId);
        if (speedRecorder == null) {
            speedRecorder = new SpeedRecorder(portId);
            speedRecorderMap.put(portId, speedRecorder);
        }

        return speedRecorder;
    }

    public int getInputLimit() {
        return inputLimit;
    }

    protected class SpeedRecorder {
        protected String portId;

        protected double inputRate;

        protected double outputRate;

        public SpeedRecorder(String portId) {
            this.portId = portId;
        }
    }
}
