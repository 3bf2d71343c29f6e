/*
 * Reads rows from a Hugging Face data source into the flow, one page at a time. buildAppSource
 * turns a name and parameter group into an app source of type huggingface. innerOperate gets the
 * object at objectUrl from the inherited appSource, then keeps requesting pages by offset and
 * length and sends each page onward. At the end it flushes the row list if it is not empty. Paging
 * relies on the inherited rowCount counter and on the shared paramMap, which both the loop and
 * buildNextPageRequest write to.
 */
package org.gardavan.oyez.op.reader.app;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.DataServiceObject;
import org.gardavan.brackets.app.huggingface.HuggingFaceAppSourceFactory;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;

@OpDefiner(name = "HuggingFaceReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class HuggingfaceReader extends AbstractAppReader {

    public HuggingfaceReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Marks the connection settings as the huggingface type in the app-system category and passes
    // them, with the context, to the factory; the result is cast, so the factory must return an
    // AbstractAppSource.
    protected AbstractAppSource buildAppSource(String name, GroupParameter groupParameter, DataSourceContext dataSourceContext) {
        HuggingFaceAppSourceFactory huggingFaceAppSourceFactory = new HuggingFaceAppSourceFactory();
        DataSourceConnectionSettings connectionSettings = new DataSourceConnectionSettings();
        connectionSettings.setName(name);
        connectionSettings.setType("huggingface");
        connectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
        connectionSettings.setGroupParameter(groupParameter);
        return (AbstractAppSource) huggingFaceAppSourceFactory.createDataSource(connectionSettings, dataSourceContext);
    }

    @Override
    protected void innerOperate(Map<String, Object> paramMap) {
        // A totals of zero or less means no cap, and the loop then runs until a page comes back
        // null or empty, or the engine signals termination.
        long totals = (Long) paramMap.get("totals");
        ColumnSetMetadata columnSetMetadata = null;
        List<Object[]> rows = new LinkedList<>();
        try {
            DataServiceObject dataServiceObject = (DataServiceObject) appSource
                    .getDataObject(objectUrl);
            while (!getEngineContext().isTermination()) {
                // Pages are up to 100 rows; the last page is shortened so that a total of 250
                // stops after 250 rows.
                if (totals > 0 && rowCount >= totals) {
                    break;
                }
                // The offset is the running row count, so each request starts right after the rows
                // already received.
                paramMap.put("offset", (long) rowCount);
                long length = 100L;
                if (totals > 0) {
                    // For example, with totals 30 and nothing read yet, length is min(100, 30) =
                    // 30, so only the rows still needed are requested.
                    length = Math.min(length, totals - rowCount);
                }
                paramMap.put("length", length);
                PlRowSet plRowSet = (PlRowSet) dataServiceObject
                        .getData(paramMap, null);
                // A null or empty page ends reading even if totals has not been reached.
                if (null == plRowSet || plRowSet.getRowsCount() == 0) {
                    break;
                }
                rowCount += plRowSet.getRowsCount();
                columnSetMetadata = plRowSet.getColumnSetMetadata();
                rows.addAll(plRowSet.getRows());
                // Each page is sent on as soon as it arrives, and the same rows list is passed on
                // every call.
                sendOut(columnSetMetadata, rows);
                // Lets the data object adjust paramMap for the next page, on top of the offset and
                // length written above.
                dataServiceObject.buildNextPageRequest(paramMap);
            }
            if (rows.size() > 0) {
                flushOut(columnSetMetadata, rows);
            }
        } catch (IOException e) {
            // An IOException from fetching the object or a page is rethrown unchecked, which ends
            // the operation.
            throw new OperationRuntimeException(e);
        }
    }
}
