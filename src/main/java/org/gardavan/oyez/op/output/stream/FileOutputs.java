/*
 * Declares FileOutputs, a sink operator with a required "/dataStream" input and no outputs, built
 * on AbstractStreamFileOutput. It presets two inherited fields: a target path with its trailing
 * slash removed, and an overwrite flag. It also supplies the same broker factory and service id as
 * the other file operators.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FileOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class FileOutputs extends AbstractStreamFileOutput {

    public FileOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return BrokerFactory.createBroker(uflBrokerConfiguration);
    }

    // Like FileOutput, this reads the inherited parameters field and ignores groupParameter.
    // Unlike it, overwrite is read with no explicit default.
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        filePath = parameters.getParameterValue("filePath");
        // drop a trailing slash from the target directory
        if (filePath.charAt(filePath.length() - 1) == '/') {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        overwrite = parameters.getParameterValueAsBoolean("overwrite");
    }

    @Override
    protected String getServiceId() {
        return "sengee_fs_settings";
    }

}
