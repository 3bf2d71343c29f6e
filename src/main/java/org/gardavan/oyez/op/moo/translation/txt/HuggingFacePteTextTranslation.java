/*
 * Configures a Python template translation node that takes any input data and emits translated
 * text. It selects the hf_txtTranslation.py script and adds language and tokenizer settings to
 * modelParamMap after the parent's entries.
 */
package org.gardavan.oyez.op.moo.translation.txt;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The translator agent use model from huggingface with python template
 */
@OpDefiner(name = "HuggingFacePteTextTranslation",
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
                flowDataType = "/translation/txt",
                option = true
        )},
        parameters = "<parameters/>",
        compoxes = {}
)
public class HuggingFacePteTextTranslation extends PythonTemplateTextTranslation {

    // scriptFile is assigned after the parent constructor, so this script path is the one the node
    // keeps.
    public HuggingFacePteTextTranslation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_txtTranslation.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Source and target languages are put only when non-empty. For example, a set src_lang
        // with a blank tgt_lang yields just the src_lang key.
        String lang = parameters.getParameterValue("src_lang", "");
        if(!lang.isEmpty()){
            modelParamMap.put("src_lang", lang);
        }
        lang = parameters.getParameterValue("tgt_lang", "");
        if(!lang.isEmpty()){
            modelParamMap.put("tgt_lang", lang);
        }
        // Unlike the languages, this flag is always put, and it is false when unconfigured.
        modelParamMap.put("clean_up_tokenization_spaces",
                parameters.getParameterValueAsBoolean("clean_up_tokenization_spaces", false));
    }
}
