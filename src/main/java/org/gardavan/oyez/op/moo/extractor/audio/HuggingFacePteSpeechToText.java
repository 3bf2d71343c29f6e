/*
 * Configures a speech-to-text flow operator on the inherited Python template with its own
 * classpath script. presetAttributes runs the superclass first, then adds decoding settings to the
 * shared model parameter map only when they hold usable values, so unset ones leave no key;
 * generate_kwargs is always written.
 */
package org.gardavan.oyez.op.moo.extractor.audio;

import java.util.HashMap;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteSpeechToText", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/d1RegionFeature", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteSpeechToText extends PythonTemplateSpeechToText {
	public HuggingFacePteSpeechToText(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		scriptFile = "classpath:hf_speechToText.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Chunk length in whole seconds; the 0 default or any negative value omits the key, while
		// 30 is passed as 30.
		int chunk_length_s = parameters.getParameterValueAsInt("chunk_length_s", 0);
		if (chunk_length_s > 0) {
			modelParamMap.put("chunk_length_s", chunk_length_s);
		}
		// Read as a float, so a fractional stride such as 0.5 is kept; non-positive values are
		// dropped.
		float stride_length_s = parameters.getParameterValueAsFloat("stride_length_s", 0);
		if (stride_length_s > 0) {
			modelParamMap.put("stride_length_s", stride_length_s);
		}
		String decoder = parameters.getParameterValue("decoder", null);
		if (decoder != null) {
			modelParamMap.put("decoder", decoder);
		}
		int max_new_tokens = parameters.getParameterValueAsInt("max_new_tokens", -1);
		if (max_new_tokens > 0) {
			modelParamMap.put("max_new_tokens", max_new_tokens);
		}
		// The cast throws ClassCastException if the parameter exists but is not a table; a missing
		// one falls back to an empty map so the key is always present.
		TableParameter tableParameter = (TableParameter) parameters.getParameter("generate_kwargs");
		if (tableParameter != null) {
			modelParamMap.put("generate_kwargs", readKvParams(tableParameter));
		} else {
			modelParamMap.put("generate_kwargs", new HashMap<String, Object>());
		}
	}
}
