/*
 * Configures a Python template text generation node that turns prompts into generated text,
 * pointing at the hf_txtGen.py script. presetAttributes maps the generation settings into
 * modelParamMap. Each setting is added only when it differs from the value treated as unset, so
 * the map holds no keys the user never chose.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The text generation processing node use model from huggingface with python template
 */
@OpDefiner(name = "HuggingFacePteTextGenerator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = {@Port(
                name = "promptIn",
                flowDataType = "/prompt",
                option = true
        )},
        outputPorts = {@Port(
                name = "dataOut",
                flowDataType = "/textGen",
                option = true
        )},
        parameters = "<parameters/>",
        compoxes = {}
)
public class HuggingFacePteTextGenerator extends PythonTemplateTextGenerator {

    // scriptFile is set once super has finished, so this script path is the one the constructed
    // node keeps.
    public HuggingFacePteTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_txtGen.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Numeric settings use a fallback of 0 (or -1 for max_new_tokens) and are stored only when
        // strictly positive. For example, top_k 40 is put as 40, while 0 or any negative value
        // leaves the key out of the map.
        int intValue = parameters.getParameterValueAsInt("top_k", 0);
        if(intValue > 0){
            modelParamMap.put("top_k", intValue);
        }
        float floatValue = parameters.getParameterValueAsFloat("top_p", 0);
        if(floatValue > 0){
            modelParamMap.put("top_p", floatValue);
        }
        floatValue = parameters.getParameterValueAsFloat("repetition_penalty", 0);
        if(floatValue > 0){
            modelParamMap.put("repetition_penalty", floatValue);
        }
        intValue = parameters.getParameterValueAsInt("max_new_tokens", -1);
        if(intValue > 0){
            modelParamMap.put("max_new_tokens", intValue);
        }
        floatValue = parameters.getParameterValueAsFloat("max_time", 0);
        if(floatValue > 0){
            modelParamMap.put("max_time", floatValue);
        }
        // remain prompt
        boolean boolValue = parameters.getParameterValueAsBoolean("return_full_text", true);
        // The boolean flags fall back to true and are stored only when false, so a true value
        // never reaches the map.
        if(!boolValue){
            modelParamMap.put("return_full_text", boolValue);
        }

        intValue=parameters.getParameterValueAsInt("num_return_sequences", 1);
        // Only counts above one are stored; the default of 1, or anything lower, leaves
        // num_return_sequences out.
        if(intValue > 1){
            modelParamMap.put("num_return_sequences", intValue);
        }

        boolValue = parameters.getParameterValueAsBoolean("do_sample", true);
        if(!boolValue){
            modelParamMap.put("do_sample", boolValue);
        }
    }

}
