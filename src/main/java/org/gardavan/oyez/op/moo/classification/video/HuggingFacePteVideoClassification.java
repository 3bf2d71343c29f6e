/*
 * Configures a flow operator for video classification. It reuses the inherited Python template,
 * points it at its own classpath script, and adds frame-sampling settings to the shared model
 * parameter map. presetAttributes runs the superclass version first, so keys written here replace
 * any of the same name.
 */
package org.gardavan.oyez.op.moo.classification.video;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteViedoClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteVideoClassification extends  PythonTemplateVideoClassification {
	public HuggingFacePteVideoClassification(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		scriptFile = "classpath:hf_videoClassification.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Only a positive count is passed; the -1 default or 0 leaves num_frames out of the map.
		int num_frames = parameters.getParameterValueAsInt("num_frames", -1);
		if (num_frames > 0) {
			modelParamMap.put("num_frames", num_frames);
		}
		// Always written, defaulting to 1.
		modelParamMap.put("frame_sampling_rate", parameters.getParameterValueAsFloat("frame_sampling_rate", 1));
	}
}
