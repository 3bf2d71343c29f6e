/*
 * Defines an audio classification operator that keeps its Python-template parent's behaviour and
 * only points it at its own script resource. The parent constructor runs first, and the script
 * path is assigned after it.
 */
package org.gardavan.oyez.op.moo.classification.audio;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteAudioClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteAudioClassification extends PythonTemplateAudioClassification
{

    public HuggingFacePteAudioClassification(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        // This is set after the parent constructor returns, so it replaces any value the parent
        // assigned to the field.
        this.scriptFile = "classpath:hf_audioClassification.py";
    }
}
