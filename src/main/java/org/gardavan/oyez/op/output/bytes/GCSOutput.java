/*
 * Registers a bytes output operator with one required input port, bytesIn, of type /dataBytes, and
 * no output ports. Unlike the stream input, it sets no connection limit on its port. Its only own
 * logic is a broker factory returning a GcsUFLBroker.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gcs.GcsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GCSOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false)}, outputPorts = {}, parameters = "", compoxes = {})
public class GCSOutput extends AbstractBytesFileOutput {
    public GCSOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration conf) {
        // Same construction as the input operator: the URL, base directory and property parameters
        // go straight into a new broker on each call, with no defaults applied.
        return new GcsUFLBroker(conf.getUrl(), conf.getBaseDir(),
                conf.getPropParams());
    }
}
