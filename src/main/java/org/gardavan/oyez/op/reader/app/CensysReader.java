/*
 * Supplies Censys application sources to the app-reader operator: the inherited reader calls
 * buildAppSource with a name and a parameter group, and this class wraps them in connection
 * settings for the Censys factory.
 */
package org.gardavan.oyez.op.reader.app;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.censys.CensysAppSourceFactory;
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
 * Registers the operator with an optional context input port, a required data output port and an
 * empty parameter list.
 */
@OpDefiner(name = "CensysReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class CensysReader extends AbstractAppReader {

	public CensysReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected AbstractAppSource buildAppSource(String name, GroupParameter groupParameter,
			DataSourceContext dataSourceContext) {
		CensysAppSourceFactory censysAppSourceFactory = new CensysAppSourceFactory();
		DataSourceConnectionSettings connectionSettings = new DataSourceConnectionSettings();
		connectionSettings.setName(name);
		// The type and APPSYSTEM category are fixed here, so every source this reader builds
		// carries the same labels, whatever its name.
		connectionSettings.setType("censys");
		connectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
		connectionSettings.setGroupParameter(groupParameter);
		// The factory result is cast, so a source that is not an AbstractAppSource fails here with
		// ClassCastException.
		return (AbstractAppSource) censysAppSourceFactory.createDataSource(connectionSettings, dataSourceContext);
	}
}
