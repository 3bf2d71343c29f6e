/*
 * Forwards engine events to a ProcessRunningService. Finished IO actions and operator trackers are
 * passed on unchanged. Each output row set is turned into pretty-printed JSON, zipped and sent
 * with its operator id and port. onTrackUrl does nothing here, and the class, being abstract, is
 * used only through subclasses.
 */
package org.gardavan.oyez.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.sengee.engine.ProcessEngineListener;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.util.io.ZipUtils;

public abstract class DefaultProcessEngineListener implements
        ProcessEngineListener {
    protected ProcessRunningService processRunningService;

    public DefaultProcessEngineListener(
            ProcessRunningService processRunningService) {
        this.processRunningService = processRunningService;
    }

    public void onTrackUrl(String trackingUrl, String appID) {
    }

    @Override
    public void onIOFinished(IOAction ioAction) {
        processRunningService.notifyIOFinished(ioAction);
    }

    @Override
    public void onOutputResult(String operatorId, String port, PlRowSet rowSet) {
        // The JSON tree is built first, then serialized. getBytes() encodes the string with the
        // platform default charset before the bytes are zipped.
        JsonObject jsonObject = RowSetUtils.toJson(rowSet, true);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(jsonObject);
        byte[] data = ZipUtils.zipObject(json.getBytes());
        processRunningService.notifyProcessResult(operatorId, port, data);
        return;
    }

    @Override
    public void onOperatorFinished(OperatorTracker operatorTracker) {
        processRunningService.notifyOperatorFinished(operatorTracker);
    }
}
