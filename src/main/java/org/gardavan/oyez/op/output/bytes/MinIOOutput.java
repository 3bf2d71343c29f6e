/*
 * Defines an output operator for byte data, with one bytesIn input port of type /dataBytes and no
 * output ports. Everything else is inherited from AbstractBytesFileOutput. The override only maps
 * the configuration's URL, base directory and property parameters onto a new MinIOUFLBroker.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.minio.MinIOUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The bytesIn port sets no connectionLimit, so its limit is whatever the Port annotation leaves as
 * default.
 */
@OpDefiner(name = "MinIOOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class MinIOOutput extends AbstractBytesFileOutput
{
    public MinIOOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration)
    {
        // A fresh broker is built on every call, and nothing is cached here.
        return new MinIOUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(), uflBrokerConfiguration.getPropParams());
    }
}
