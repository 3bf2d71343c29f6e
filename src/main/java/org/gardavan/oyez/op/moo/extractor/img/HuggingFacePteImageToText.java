/*
 * Configures an image-to-text flow operator on the inherited Python template with its own
 * classpath script. presetAttributes adds generation settings and an optional timeout to the
 * shared model parameter map after the superclass has filled it.
 */
package org.gardavan.oyez.op.moo.extractor.img;

import java.util.HashMap;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageToText", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/translation/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageToText extends PythonTemplateImageToText {
	public HuggingFacePteImageToText(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		scriptFile = "classpath:hf_imgToText.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Passed only when positive; the -1 default or 0 omits the key, while 50 is passed as 50.
		int max_new_tokens = parameters.getParameterValueAsInt("max_new_tokens", -1);
		if (max_new_tokens > 0) {
			modelParamMap.put("max_new_tokens", max_new_tokens);
		}
		// A table parameter becomes a key-value map via the inherited readKvParams; without one an
		// empty map is stored, so the key is always present.
		TableParameter tableParameter = (TableParameter) parameters.getParameter("generate_kwargs");
		if (tableParameter != null) {
			modelParamMap.put("generate_kwargs", readKvParams(tableParameter));
		} else {
			modelParamMap.put("generate_kwargs", new HashMap<String, Object>());
		}
		// Same positive-only rule as max_new_tokens.
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		if (timeout > 0) {
			modelParamMap.put("timeout", timeout);
		}
	}
}
