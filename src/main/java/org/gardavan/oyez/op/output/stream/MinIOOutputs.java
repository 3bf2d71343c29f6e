/*
 * Defines an output operator for stream data, with one streamIn port of type /dataStream and no
 * output ports. It differs from MinIOOutput only in its base class, AbstractStreamFileOutput, and
 * in its port. Its broker is built the same way, from the configuration's URL, base directory and
 * property parameters.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.minio.MinIOUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Like bytesIn, the streamIn port declares no connectionLimit.
 */
@OpDefiner(name = "MinIOOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class MinIOOutputs extends AbstractStreamFileOutput
{

    public MinIOOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration)
    {
        // The three configuration values are passed straight through, and each call yields a new
        // broker.
        return new MinIOUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(), uflBrokerConfiguration.getPropParams());
    }
}
