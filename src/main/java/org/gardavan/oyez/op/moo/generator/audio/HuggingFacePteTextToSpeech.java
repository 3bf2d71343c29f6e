/*
 * Declares a flow processing node that emits an audio stream from incoming data through a Python
 * template text-to-speech script. The parent class is extended with two things: the script choice
 * and the speech settings that presetAttributes copies into the shared modelParamMap.
 */
package org.gardavan.oyez.op.moo.generator.audio;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The text to speech processing node use model from huggingface with python template
 */
@OpDefiner(name = "HuggingFacePteTextToSpeech",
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
                name = "streamOut",
                flowDataType = "/dataStream",
                option = true
        )},
        parameters = "<parameters/>",
        compoxes = {}
)
public class HuggingFacePteTextToSpeech extends PythonTemplateTextToSpeech {

    // scriptFile is assigned only after the parent constructor returns, so the finished node holds
    // the hf_txtToSpeech.py classpath path.
    public HuggingFacePteTextToSpeech(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_txtToSpeech.py";

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The parent's entries go in first, so a key put below replaces any same-named entry from
        // the parent. sampling_rate falls back to 16000 when unset. The three voice keys are put
        // even when unconfigured, each carrying the null fallback rather than being left out.
        super.presetAttributes(groupParameter);
        modelParamMap.put("sampling_rate", parameters.getParameterValueAsInt("sampling_rate", 16000));
        modelParamMap.put("voiceCoder", parameters.getParameterValue("voiceCoder", null));
        modelParamMap.put("speakerLibrary", parameters.getParameterValue("speakerLibrary", null));
        modelParamMap.put("speakerId", parameters.getParameterValue("speakerId", null));
    }

}
