/*
 * Declares the FileTraversal action, which has no input ports and emits on an optional
 * "/streamInfo" output limited to one connection. It fills two overridable hooks of
 * AbstractFileTraversal: how a file broker is built and which service id is used. Both hooks match
 * those in FileInput, FileOutput and FileOutputs.
 */
package org.gardavan.oyez.op.action.stream;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FileTraversal", type = "Action", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "opCats", value = "stream") }, inputPorts = {}, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/streamInfo", connectionLimit=1, option=true) }, parameters = "<parameters></parameters>", compoxes = {})
public class FileTraversal extends AbstractFileTraversal {

    public FileTraversal(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Passes the configuration unchanged to BrokerFactory, so the kind of broker built depends on
    // the factory and the configuration contents, not on this class.
    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return BrokerFactory.createBroker(uflBrokerConfiguration);
    }

    // Returns a fixed service id, the same string FileInput, FileOutput and FileOutputs return.
    @Override
    protected String getServiceId() {
        return "sengee_fs_settings";
    }
}
