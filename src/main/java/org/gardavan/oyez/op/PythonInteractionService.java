/*
 * Mirrors PythonInteractable's four calls, each with a leading operator id naming the operator the
 * call concerns.
 */
package org.gardavan.oyez.op;

import java.util.List;
import java.util.Map;

public interface PythonInteractionService {
    Map<String, Object> getRunningParameters(String operatorId);

    boolean isFinished(String operatorId);

    Object readData(String operatorId, String channel);

    void writeOut(String operatorId, String channel, List<Object[]> data);
}
