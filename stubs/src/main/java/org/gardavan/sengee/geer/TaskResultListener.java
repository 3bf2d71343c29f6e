// Stand-in for the maker's TaskResultListener: only the members this project calls.
package org.gardavan.sengee.geer;

/**
 * Told a dispatched task's result: its data (a row set as JSON) or its error message.
 */
public interface TaskResultListener {
    void onResult(String taskId, String data, String errorMessage);
}
