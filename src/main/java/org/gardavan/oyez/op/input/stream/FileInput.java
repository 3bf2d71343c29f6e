/*
 * Declares the FileInput operator, an input with no input ports and one required "/dataStream"
 * output limited to one connection. It fills AbstractBracketInput's two overridable hooks, the
 * broker factory and the service id. Both take the same values as in the other file operators
 * shown here.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FileInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, parameters = "")
public class FileInput extends AbstractBracketInput {

    public FileInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Shares the fixed service id used by FileTraversal and both file outputs.
    @Override
    protected String getServiceId() {
        return "sengee_fs_settings";
    }

    // Builds the broker by handing the configuration straight to BrokerFactory.
    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return BrokerFactory.createBroker(uflBrokerConfiguration);
    }

}
