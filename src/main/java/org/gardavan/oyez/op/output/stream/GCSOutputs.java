/*
 * Registers a stream output operator with one required input port, streamIn, of type /dataStream,
 * and no output ports. It pairs the stream-file output base class with a GcsUFLBroker built from
 * the configuration, and adds nothing else of its own.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gcs.GcsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GCSOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = {}, parameters = "", compoxes = {})
public class GCSOutputs extends AbstractStreamFileOutput {
    public GCSOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration conf) {
        // Returns a fresh broker per call from the configuration's URL, base directory and
        // property parameters; no value is validated or defaulted here.
        return new GcsUFLBroker(conf.getUrl(), conf.getBaseDir(),
                conf.getPropParams());
    }
}
