// Stand-in for the maker's Breakpoint: only the members this project calls.
package org.gardavan.sengee.debuger;

import java.io.Serializable;
import java.util.Objects;

/**
 * A break on writes to one port of one operator, optionally only for rows matching a condition.
 * Two breakpoints are equal when they name the same operator and port; the break count and the
 * other settings do not take part, so a breakpoint keeps its place in hash maps while it fires.
 */
public class Breakpoint implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String operatorId;
    protected String portName;
    protected String condition;
    protected boolean enabled = true;
    protected volatile int onBreakTimes;

    /** For the remote layer: a breakpoint read from JSON starts from the defaults (enabled). */
    private Breakpoint() {
    }

    public Breakpoint(String operatorId, String portName) {
        this.operatorId = operatorId;
        this.portName = portName;
    }

    public Breakpoint(String operatorId, String portName, String condition) {
        this(operatorId, portName);
        this.condition = condition;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * The row condition; null breaks on every write.
     */
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOnBreakTimes() {
        return onBreakTimes;
    }

    public void setOnBreakTimes(int onBreakTimes) {
        this.onBreakTimes = onBreakTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Breakpoint)) {
            return false;
        }
        Breakpoint other = (Breakpoint) o;
        return Objects.equals(operatorId, other.operatorId)
                && Objects.equals(portName, other.portName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operatorId, portName);
    }

    @Override
    public String toString() {
        return String.format("%s.%s", operatorId, portName);
    }
}
