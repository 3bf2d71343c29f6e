// Stand-in for the maker's ProcessRunningService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.OperatorTracker;

/**
 * Receives what engines report about the tasks they run.
 */
public interface ProcessRunningService {
    /**
     * @param engineId  the name the engine is published under
     * @param trackable the engine can be followed through Trackable
     * @param debuggable the engine is a debuggable one
     */
    void notifyProcessStarted(String jobId, String taskId, String engineId, boolean trackable,
            boolean debuggable);

    void notifyIOFinished(IOAction ioAction);

    /**
     * @param data the result rows as pretty-printed JSON, zipped with ZipUtils.zipObject
     */
    void notifyProcessResult(String taskId, String resultPort, byte[] data);

    void notifyOperatorFinished(OperatorTracker operatorTracker);

    void notifyProcessFinished(GeerResult processResult);
}
