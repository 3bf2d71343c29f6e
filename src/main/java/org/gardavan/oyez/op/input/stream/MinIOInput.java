/*
 * Defines an input operator, registered through its OpDefiner annotation, that has no input ports
 * and one stream output port. All other behaviour is inherited from AbstractBracketInput. This
 * class only supplies the broker, a MinIOUFLBroker built from the URL, base directory and property
 * parameters of the configuration it is given.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.minio.MinIOUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The single streamOut port carries /dataStream data and is limited to one connection.
 */
@OpDefiner(name = "MinIOInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false), parameters = "")
public class MinIOInput extends AbstractBracketInput
{
    public MinIOInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration)
    {
        // Each call constructs a new broker, so any reuse depends on the caller keeping the
        // returned instance.
        return new MinIOUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(), uflBrokerConfiguration.getPropParams());
    }
}
