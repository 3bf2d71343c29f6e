/*
 * Reads rows from an application data source, which is configured through a settings service, and
 * writes them to the output port in fixed-size batches. presetAttributes captures the
 * settings-service group, the object URL and the operand parameters. operatorInitialize then
 * builds the source once through the subclass's buildAppSource. innerOperate evaluates the
 * operands into a parameter map and pages through the data object until a page comes back empty or
 * the engine terminates. sendOut, flushOut and operatorDestroy then batch the output and close the
 * source.
 */
package org.gardavan.oyez.op.reader.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.DataServiceObject;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.proxy.SettingsServiceHttpProxyService;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.http.HttpProxyService;

public abstract class AbstractAppReader extends BaseReaderOperator {

    protected SettingServiceParameter settingServiceParameter;
    protected AbstractAppSource appSource;
    protected String objectUrl;
    /**
     * Operands keyed by parameter name; buildParamMap evaluates each of them against a context to
     * get the request parameters.
     */
    protected Map<String, Operand> operandParamMap = new HashMap<String, Operand>();
    /**
     * Running total over every page and every input row; nothing here resets it.
     */
    protected int rowCount = 0;
    /**
     * Created in operatorInitialize and handed out by InnerDataSourceContext for HttpProxyService
     * lookups.
     */
    protected SettingsServiceHttpProxyService httpProxyService;

    public AbstractAppReader(FlowNodeMetadata operatorMetadata,
                             FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // When the settings-service group is absent, settingServiceParameter is left unset.
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (dataSourceParameter != null) {
            settingServiceParameter = new SettingServiceParameter(
                    dataSourceParameter);
        }
        GroupParameter dataObjectParam = (GroupParameter) parameters
                .getParameter("dataObject");
        // getDataObject in innerOperate later resolves this URL to pick which data object is read.
        objectUrl = dataObjectParam.getParameterValue("objectUrl");
        GroupParameter objectParams = (GroupParameter) parameters
                .getParameter("objectParams");
        operandParamMap = readObjectParams(objectParams);
    }

    protected Map<String, Operand> readObjectParams(GroupParameter groupParameter) {
        return OpParameterHelper.readOperandParameter(groupParameter);
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
        // Skips rebuilding while a source is live; operatorDestroy nulls appSource, so the next
        // initialize builds a fresh one.
        if (appSource != null) {
            return;
        }
        EngineContext engineContext = (EngineContext) flowContext;
        SettingsService settingsService = (SettingsService) engineContext
                .lookupService(SettingsService.class);
        // Must exist before buildAppSource, because the context passed to it returns this proxy.
        httpProxyService = new SettingsServiceHttpProxyService(settingsService);
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        appSource = buildAppSource(settingServiceParameter.getServiceName(),
                groupParameter,
                new InnerDataSourceContext((EngineContext) flowContext));
    }

    protected abstract AbstractAppSource buildAppSource(String serviceName,
                                                        GroupParameter groupParameter,
                                                        DataSourceContext dataSourceContext);

    @Override
    protected void operatorDestroy() {
        if (appSource != null) {
            try {
                appSource.close();
            } catch (IOException e) {
                throw new OperationRuntimeException(e);
            } finally {
                // Cleared even when close throws, so destroy does not close the same source twice
                // and initialize rebuilds it.
                appSource = null;
            }
        }
    }

    @Override
    protected void innerOperate() {
        // With incoming connections, each input row becomes the evaluation context for one full
        // read. Without them, a single read runs against an empty context.
        if (inputPort.hasFromConnections()) {
            PlRowSet plRowSet = inputPort.read();
            for (Object[] row : plRowSet.getRows()) {
                Map<String, Object> paramMap = buildParamMap(
                        new EntityMapImpl(plRowSet.toMap(row)));
                innerOperate(paramMap);
            }
        } else {
            Map<String, Object> paramMap = buildParamMap(
                    new EntityMapImpl());
            innerOperate(paramMap);
        }
    }

    /**
     * Two operand entries give a map with the same two keys, each holding that operand's result
     * for this context. An empty operand map gives an empty parameter map.
     */
    protected Map<String, Object> buildParamMap(EntityMap contextMap) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        for (Map.Entry<String, Operand> operandParamEntry : operandParamMap
                .entrySet()) {
            paramMap.put(operandParamEntry.getKey(),
                    operandParamEntry.getValue().operate(contextMap));
        }
        return paramMap;
    }

    protected void innerOperate(Map<String, Object> paramMap) {
        ColumnSetMetadata columnSetMetadata = null;
        List<Object[]> rows = new LinkedList<Object[]>();
        try {
            DataServiceObject dataServiceObject = (DataServiceObject) appSource
                    .getDataObject(objectUrl);
            // buildNextPageRequest updates paramMap in place, so the same map carries paging state
            // from one getData call to the next.
            while (!getEngineContext().isTermination()) {
                PlRowSet plRowSet = (PlRowSet) dataServiceObject.getData(
                        paramMap, null);
                // A null or zero-row page ends paging. Rows still pending are flushed after the
                // loop.
                if (plRowSet == null || plRowSet.getRowsCount() == 0) {
                    break;
                }
                rowCount += plRowSet.getRowsCount();
                columnSetMetadata = plRowSet.getColumnSetMetadata();
                // Rows pile up across pages. sendOut drains whole batches and leaves a remainder
                // no larger than the batch size for the next page.
                rows.addAll(plRowSet.getRows());
                sendOut(columnSetMetadata, rows);
                dataServiceObject.buildNextPageRequest(paramMap);
            }
            if (rows.size() > 0) {
                // Uses the column metadata of the last non-empty page.
                flushOut(columnSetMetadata, rows);
            }
        } catch (IOException e) {
            throw new OperationRuntimeException(e);
        }
    }

    protected void sendOut(ColumnSetMetadata columnSetMetadata,
                           List<Object[]> rows) {
        // With a batch size of 100 and 250 pending rows, two batches of 100 are written and 50
        // stay pending. Exactly 100 pending rows send nothing, because the test is strictly
        // greater.
        while (rows.size() > getEngineContext().getRowBatchSize()) {
            List<Object[]> batchRows = new LinkedList<Object[]>();
            int i = 0;
            for (Iterator<Object[]> iterator = rows.iterator(); iterator
                    .hasNext(); ) {
                // The count is checked before next(), so at most batch-size rows move into
                // batchRows.
                if (i++ == getEngineContext().getRowBatchSize()) {
                    break;
                }
                batchRows.add(iterator.next());
                // move the row out of the pending list into the batch
                iterator.remove();
            }
            flushOut(columnSetMetadata, batchRows);
        }
    }

    protected void flushOut(ColumnSetMetadata columnSetMetadata,
                            List<Object[]> rows) {
        PlRowSet plRowSet = createRowSet(columnSetMetadata);
        plRowSet.addRows(rows);
        // The input port's watermark goes out with every written batch.
        outputPort.write(plRowSet, inputPort.getWaterMark());
    }

    /**
     * Forwards lookups to the engine context, except HttpProxyService, which resolves to the
     * settings-backed proxy.
     */
    protected class InnerDataSourceContext implements DataSourceContext {

        protected EngineContext engineContext;

        public InnerDataSourceContext(EngineContext engineContext) {
            this.engineContext = engineContext;
        }

        @Override
        public Object lookupService(Class<?> serviceClass) {
            // Identity match on the class object; any other class, including subtypes, goes to the
            // engine context.
            if (serviceClass == HttpProxyService.class) {
                return httpProxyService;
            }
            return engineContext.lookupService(serviceClass);
        }

        @Override
        public Object lookupNamedService(String name) {
            return engineContext.lookupNamedService(name);
        }
    }

}
