/*
 * Per-operator endpoint for Python: parameters, finish state, and reading or writing rows by
 * channel.
 */
package org.gardavan.oyez.op;

import java.util.List;
import java.util.Map;

public interface PythonInteractable {

    Map<String, Object> getRunningParameters();

    boolean isFinished();

    Object readData(String channel);

    void writeOut(String channel, List<Object[]> data);
}
