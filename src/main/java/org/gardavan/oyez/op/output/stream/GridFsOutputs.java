/*
 * Registers an Output-type operator with one stream input port and no output ports. Everything
 * except broker creation is inherited from the stream file output base, and the broker built here
 * makes that base store its files in GridFS.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gridfs.GridFsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GridFsOutputs", type = "Output",
   version = "1.0", portrait = "", computionFramework = "oyez",
   replica = -1,
   inputPorts = @Port(name = "streamIn",
         flowDataType = "/dataStream", option = false),
   outputPorts = {}, parameters = "", compoxes = {})
public class GridFsOutputs extends AbstractStreamFileOutput
{
    public GridFsOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
        EngineContext engineContext)
    {
        super(flowNodeMetadata, parent, engineContext);
    }

    // The superclass supplies the configuration. Its URL, base directory and property parameters
    // pass unchanged into the GridFS broker, so validating those values is left to the broker or
    // to the settings that produced them.
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration)
    {
        return new GridFsUFLBroker(uflBrokerConfiguration.getUrl(),
            uflBrokerConfiguration.getBaseDir(),
            uflBrokerConfiguration.getPropParams());
    }
}
