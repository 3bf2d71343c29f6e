/*
 * Defines a Python template text summarization node that accepts any data on its input port and
 * emits text summaries. It adds no settings of its own; it only selects the hf_txtSummarization.py
 * script and leaves all parameter handling to the parent class.
 */
package org.gardavan.oyez.op.moo.summarization.txt;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The text summarization node use model from huggingface with python template
 */
@OpDefiner(name = "HuggingFacePteTextSummarization",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = {@Port(
                name = "dataIn",
                flowDataType = "/",
                option = true
        )},
        outputPorts = {@Port(
                name = "dataOut",
                flowDataType = "/summarization/txt",
                option = true
        )},
        parameters = "<parameters/>",
        compoxes = {}
)
public class HuggingFacePteTextSummarization extends PythonTemplateTextSummarization {

    // scriptFile is assigned after super returns, so this script path is the one held by the
    // constructed node.
    public HuggingFacePteTextSummarization(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_txtSummarization.py";
    }

}
