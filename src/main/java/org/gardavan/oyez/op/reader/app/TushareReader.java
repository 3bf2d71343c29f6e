/*
 * Reads from a Tushare application source as a flow input operator; the only custom logic
 * describes the connection as a named "tushare" app-system source and has the Tushare factory
 * build it.
 */
package org.gardavan.oyez.op.reader.app;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.tushare.TushareAppSourceFactory;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * One input port, ctxIn, is optional, while the output port, dataOut, is required; no operator
 * parameters are declared.
 */
@OpDefiner(name = "TushareReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)},
        parameters = "<parameters></parameters>",
        compoxes = {
        })
public class TushareReader extends AbstractAppReader {
    /**
     * 构造方法
     *
     * @param operatorMetadata 节点元信息
     * @param parent           父流程
     */
    public TushareReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected AbstractAppSource buildAppSource(String name, GroupParameter groupParameter,
                                               DataSourceContext dataSourceContext) {
        // A new factory and settings object are created on every call, so nothing is shared
        // between calls.
        TushareAppSourceFactory tushareAppSourceFactory = new TushareAppSourceFactory();
        DataSourceConnectionSettings connectionSettings = new DataSourceConnectionSettings();
        connectionSettings.setName(name);
        connectionSettings.setType("tushare");
        connectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
        // The group parameter is passed through unchanged.
        connectionSettings.setGroupParameter(groupParameter);
        // The factory result is cast to AbstractAppSource, so a source of any other type would
        // throw ClassCastException here.
        return (AbstractAppSource) tushareAppSourceFactory.createDataSource(connectionSettings, dataSourceContext);
    }
}
