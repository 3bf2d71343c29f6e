// Stand-in for the maker's ProcessEngineListener: only the members this project calls.
package org.gardavan.sengee.engine;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.sengee.geer.GeerResult;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.OperatorTracker;

/**
 * Told what a running engine does: tracking URLs, IO actions, result rows, finished operators and
 * the final result.
 */
public interface ProcessEngineListener {
    void onTrackUrl(String taskId, String trackUrl);

    void onIOFinished(IOAction ioAction);

    void onOutputResult(String taskId, String resultPort, PlRowSet plRowSet);

    void onOperatorFinished(OperatorTracker operatorTracker);

    void onProcessFinished(GeerResult processResult);
}
