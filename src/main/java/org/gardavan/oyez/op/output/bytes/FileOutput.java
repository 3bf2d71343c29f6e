/*
 * Declares FileOutput, a sink operator with a required "/dataBytes" input and no outputs, built on
 * AbstractBytesFileOutput. Besides the shared broker factory and service id, it presets the target
 * path and append flag in fields it inherits.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FileOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class FileOutput extends AbstractBytesFileOutput {

    public FileOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    // Delegates to BrokerFactory exactly as the other file operators do.
    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return BrokerFactory.createBroker(uflBrokerConfiguration);
    }

    // Reads from the inherited parameters field, not from the groupParameter argument. filePath is
    // stored as given, with no trailing-slash trimming, unlike FileOutputs. appendMode is read
    // with an explicit default of false.
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        filePath = parameters.getParameterValue("filePath");
        appendMode = parameters.getParameterValueAsBoolean("appendMode", false);
    }

    // Same fixed service id as the other file operators.
    @Override
    protected String getServiceId() {
        return "sengee_fs_settings";
    }
}
