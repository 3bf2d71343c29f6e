/*
 * Routes row maps to output ports by name. The constructor indexes each wrapper under its output
 * port's name. Each onData call looks up the wrapper, turns each map into an array through the
 * wrapper's column metadata, corrects its types and writes it. Flush passes one watermark to every
 * wrapper.
 */
package org.gardavan.oyez.op.laint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.oyez.port.OyezOutputPortWrapper;

public class LaintOperatorListener implements LaintDataListener {

    protected Map<String, OyezOutputPortWrapper> outputPortMap = new HashMap<String, OyezOutputPortWrapper>();

    /**
     * If two wrappers share a port name, the one iterated later replaces the earlier in the map.
     */
    public LaintOperatorListener(Set<OyezOutputPortWrapper> outputPorts) {
        for (OyezOutputPortWrapper oyezOutputPortWrapper : outputPorts) {
            this.outputPortMap.put(
                    oyezOutputPortWrapper.getOutputPort().getName(),
                    oyezOutputPortWrapper);
        }
    }

    @Override
    public void onData(String port, Map<String, Object> rs) {
        // An unregistered port name yields null here, so the next line throws
        // NullPointerException.
        OyezOutputPortWrapper oyezOutputPortWrapper = outputPortMap.get(port);
        Object[] row = oyezOutputPortWrapper.getColumnSetMetadata().toRow(rs);
        row = oyezOutputPortWrapper.getColumnSetMetadata().correctTypes(row);
        oyezOutputPortWrapper.write(row);
    }

    @Override
    public void onData(String port, List<Map<String, Object>> list) {
        OyezOutputPortWrapper oyezOutputPortWrapper = outputPortMap.get(port);
        // The wrapper is looked up once for the whole list, and an empty list writes nothing.
        for (Map<String, Object> rs : list) {
            Object[] row = oyezOutputPortWrapper.getColumnSetMetadata()
                    .toRow(rs);
            row = oyezOutputPortWrapper.getColumnSetMetadata().correctTypes(
                    row);
            oyezOutputPortWrapper.write(row);
        }
    }

    /**
     * Every registered port is flushed, whether or not it received rows.
     */
    public void flush(String waterMark) {
        for (OyezOutputPortWrapper oyezOutputPortWrapper : outputPortMap
                .values()) {
            oyezOutputPortWrapper.flush(waterMark);
        }
    }

}
