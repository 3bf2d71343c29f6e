/*
 * Registers an input operator that creates a Shodan application data source. The constructor hands
 * its arguments unchanged to AbstractAppReader, and buildAppSource turns a name and group
 * parameters into connection settings that ShodanAppSourceFactory turns into the source.
 */
package org.gardavan.oyez.op.reader.app;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.shodan.ShodanAppSourceFactory;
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
 * Declares an optional ctxIn input port, a required dataOut output port and an empty parameter
 * list.
 */
@OpDefiner(name = "ShodanReader", type = "Input",
        version = "1.0", portrait = "",
        computionFramework = "oyez",
        replica = -1,
        inputPorts = {@Port(name = "ctxIn", flowDataType = "/", option = true)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = false)},
        parameters = "<parameters></parameters>",
        compoxes = {}
)
public class ShodanReader extends AbstractAppReader {

    public ShodanReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected AbstractAppSource buildAppSource(String name, GroupParameter groupParameter, DataSourceContext dataSourceContext) {
        ShodanAppSourceFactory githubAppSourceFactory = new ShodanAppSourceFactory();
        DataSourceConnectionSettings connectionSettings = new DataSourceConnectionSettings();
        connectionSettings.setName(name);
        // The type "shodan" and the APPSYSTEM category, together with the caller's name and group
        // parameters, are what the factory receives.
        connectionSettings.setType("shodan");
        connectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
        connectionSettings.setGroupParameter(groupParameter);
        // The cast throws ClassCastException if the factory returns anything other than an
        // AbstractAppSource.
        return (AbstractAppSource) githubAppSourceFactory.createDataSource(connectionSettings, dataSourceContext);
    }
}
