/*
 * Configures a Python template image segmentation node that reads a data stream and emits image
 * segmentation results. It points at the hf_imgSegmentation.py script and adds its settings to
 * modelParamMap after the parent's own entries.
 */
package org.gardavan.oyez.op.moo.segmentation.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The image segmentation node use model from huggingface with python template
 */
@OpDefiner(name = "HuggingFacePteImageSegmentation",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = {@Port(
                name = "streamIn",
                flowDataType = "/dataStream",
                option = true
        )},
        outputPorts = {@Port(
                name = "dataOut",
                flowDataType = "/segmentation/image",
                option = true
        )},
        parameters = "<parameters/>",
        compoxes = {}
)
public class HuggingFacePteImageSegmentation extends PythonTemplateImageSegmentation {
    // scriptFile is overridden only after the parent constructor has run.
    public HuggingFacePteImageSegmentation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_imgSegmentation.py";
    }


    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // An empty subtask counts as unset and leaves the key out, so only a chosen subtask is
        // passed on.
        String subTask = parameters.getParameterValue("subtask", "");
        if(!subTask.isEmpty()){
            modelParamMap.put("subtask", subTask);
        }
        // All three thresholds are always put, falling back to 0.9, 0.5 and 0.5 when they are not
        // configured.
        modelParamMap.put("threshold", parameters.getParameterValueAsFloat("threshold", 0.9f));
        modelParamMap.put("mask_threshold", parameters.getParameterValueAsFloat("mask_threshold", 0.5f));
        modelParamMap.put("overlap_mask_area_threshold",
                parameters.getParameterValueAsFloat("overlap_mask_area_threshold", 0.5f));
        // timeout falls back to -1 and is stored only when positive. For example, 30 is kept,
        // while 0 or -1 leaves the key out.
        int timeout = parameters.getParameterValueAsInt("timeout", -1);
        if(timeout > 0){
            modelParamMap.put("timeout", timeout);
        }
    }
}
