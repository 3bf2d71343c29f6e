/*
 * Defines a flow input operator that reads from GitHub. The parent reader handles the data flow
 * and supplies the name, grouped parameters and data-source context. This class only turns those
 * into a GitHub app source, by wrapping them in connection settings and passing them to the GitHub
 * factory.
 */
package org.gardavan.oyez.op.reader.app;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.github.GitHubAppSourceFactory;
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
 * Registers the operator with an optional input port ctxIn, a required output port dataOut and an
 * empty parameter list.
 */
@OpDefiner(type = "Input", version = "1.0", portrait = "", name = "GitHubReader", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class GitHubReader extends AbstractAppReader {
    public GitHubReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected AbstractAppSource buildAppSource(String name, GroupParameter groupParameter, DataSourceContext dataSourceContext) {
        GitHubAppSourceFactory githubAppSourceFactory = new GitHubAppSourceFactory();
        // A fresh settings object is built on every call, so separate calls share no connection
        // state.
        DataSourceConnectionSettings connectionSettings = new DataSourceConnectionSettings();
        connectionSettings.setName(name);
        // The type "github" and the APPSYSTEM category label these settings as a GitHub
        // application-system source.
        connectionSettings.setType("github");
        connectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
        connectionSettings.setGroupParameter(groupParameter);
        // The factory's result is cast to AbstractAppSource, so any other returned type fails here
        // with a ClassCastException.
        return (AbstractAppSource) githubAppSourceFactory.createDataSource(connectionSettings, dataSourceContext);
    }

}
