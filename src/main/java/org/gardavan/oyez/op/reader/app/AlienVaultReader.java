/*
 * Builds the data source for an operator that reads from an AlienVault application system, hooking
 * into the reader base class through one override. The base class passes in a group code, a
 * parameter group and a data source context. These are packed into connection settings and handed
 * to the AlienVault factory, and the source it creates is returned.
 */
package org.gardavan.oyez.op.reader.app;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.alienvault.AlienVaultAppSourceFactory;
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
 * Declares an Input operator with an optional ctxIn port, a required dataOut port and an empty
 * parameter list.
 */
@OpDefiner(name = "AlienVaultReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {@Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class AlienVaultReader extends AbstractAppReader {

  public AlienVaultReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
      EngineContext engineContext) {
    super(operatorMetadata, parent, engineContext);
  }

  @Override
  protected AbstractAppSource buildAppSource(String groupCode,
      GroupParameter parameters, DataSourceContext dataSourceContext) {
    // A new factory and settings object are made on every call, so separate calls share no state.
    AlienVaultAppSourceFactory alienVaultAppSourceFactory = new AlienVaultAppSourceFactory();
    DataSourceConnectionSettings dataSourceConnectionSettings = new DataSourceConnectionSettings();
    dataSourceConnectionSettings.setName(groupCode);
    // Type and category are fixed here; only the name and the parameter group change from one call
    // to the next.
    dataSourceConnectionSettings.setType("alienvault");
    dataSourceConnectionSettings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
    dataSourceConnectionSettings.setGroupParameter(parameters);
    // The factory's result is cast, so any returned object that is not an AbstractAppSource would
    // raise ClassCastException.
    AbstractAppSource alienvaultAppSource = (AbstractAppSource) alienVaultAppSourceFactory
        .createDataSource(dataSourceConnectionSettings, dataSourceContext);
    return alienvaultAppSource;
  }
}
