/*
 * Registers a stream input operator with no input ports and one required output port, streamOut,
 * of type /dataStream, limited to a single connection. Its only own logic is the broker factory,
 * which builds a GcsUFLBroker from the configuration it is given.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gcs.GcsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GCSInput", type = "Input", version = "1.0", parameters = "", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = false, connectionLimit = 1)})
public class GCSInput extends AbstractBracketInput {
    public GCSInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration conf) {
        // A new broker is built on each call, and the URL, base directory and property parameters
        // pass through unchecked, so null or invalid values reach the constructor as they are.
        return new GcsUFLBroker(conf.getUrl(), conf.getBaseDir(),
                conf.getPropParams());
    }
}
