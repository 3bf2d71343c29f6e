/*
 * Registers the two-phase agent of AbstractLLMAgent as an operator definition with no behaviour of
 * its own.
 */
package org.gardavan.oyez.op.moo.agent;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The ports match what checkPorts expects. ctxIn (/chatContext) becomes the chat input, iCtxIn
 * (/agentContext) the port inner contexts are written to, and toolsIn, which matches neither, the
 * tools port. iCtxOut is matched by name and read from, and ctxOut receives the final chat
 * context.
 */
@OpDefiner(name = "ReActLLMAgent",
        type = "Processing",
        version = "1.0",
        portrait = "",
        atom = false,

        computionFramework = "oyez",
        tags = {@TagPair(name = "opCats", value = "domain,llm,agent")},
        inputPorts = {@Port(name = "ctxIn", type = PortType.EXTERNAL, flowDataType = "/chatContext", option = false),
        @Port(name = "toolsIn", type = PortType.INTERNAL, flowDataType = "/toolsContext", option = false),
        @Port(name = "iCtxIn", type = PortType.INTERNAL, flowDataType = "/agentContext", option = false)
        },
        outputPorts = {@Port(name = "iCtxOut", type = PortType.INTERNAL, flowDataType = "/agentContext", option = true),
        @Port(name = "ctxOut", type = PortType.EXTERNAL, flowDataType = "/chatContext", option = false)},
        parameters = "<parameters></parameters>",

        compoxes = {})
public class ReActLLMAgent extends AbstractLLMAgent {
    public ReActLLMAgent(FlowNodeMetadata operatorMetadata,
                         FlowNode parent,
                         EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }
}
