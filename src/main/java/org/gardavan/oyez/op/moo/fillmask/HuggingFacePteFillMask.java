/*
 * Configures a fill-mask flow operator on the speech-to-text Python template class, with its own
 * classpath script and a data port typed with the root type. presetAttributes runs the superclass
 * first, then adds chunk, stride, decoder and token-limit settings only when usable, and always
 * writes generate_kwargs.
 */
package org.gardavan.oyez.op.moo.fillmask;

import java.util.HashMap;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.extractor.audio.PythonTemplateSpeechToText;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteFillMask", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/fillmask", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteFillMask extends PythonTemplateSpeechToText {
	public HuggingFacePteFillMask(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		scriptFile = "classpath:hf_fillmask.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Whole seconds; the 0 default or a negative value leaves chunk_length_s out of the map.
		int chunk_length_s = parameters.getParameterValueAsInt("chunk_length_s", 0);
		if (chunk_length_s > 0) {
			modelParamMap.put("chunk_length_s", chunk_length_s);
		}
		// A float, so 1.5 is passed as 1.5; zero or less is dropped.
		float stride_length_s = parameters.getParameterValueAsFloat("stride_length_s", 0);
		if (stride_length_s > 0) {
			modelParamMap.put("stride_length_s", stride_length_s);
		}
		// Written only when the lookup returns a non-null value.
		String decoder = parameters.getParameterValue("decoder", null);
		if (decoder != null) {
			modelParamMap.put("decoder", decoder);
		}
		// The -1 default marks it unset; only a positive limit is stored.
		int max_new_tokens = parameters.getParameterValueAsInt("max_new_tokens", -1);
		if (max_new_tokens > 0) {
			modelParamMap.put("max_new_tokens", max_new_tokens);
		}
		// If present this must be a table parameter or the cast throws; otherwise an empty map is
		// stored, so the key is always in the map.
		TableParameter tableParameter = (TableParameter) parameters.getParameter("generate_kwargs");
		if (tableParameter != null) {
			modelParamMap.put("generate_kwargs", readKvParams(tableParameter));
		} else {
			modelParamMap.put("generate_kwargs", new HashMap<String, Object>());
		}
	}
}
