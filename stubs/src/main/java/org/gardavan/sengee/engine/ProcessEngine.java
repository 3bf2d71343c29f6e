// Stand-in for the maker's ProcessEngine: only the members this project calls.
package org.gardavan.sengee.engine;

import org.gardavan.sengee.geer.Trackable;

/**
 * An engine running one task: started once, stopped from outside, reporting to its listener.
 */
public interface ProcessEngine extends Trackable {
    void start();

    void stop();

    boolean isStarted();

    void setProcessEngineListener(ProcessEngineListener processEngineListener);
}
