/*
 * Configures a flow operator for image detection. It reuses the inherited Python template with its
 * own classpath script, and adds a score threshold and an optional timeout to the model parameter
 * map after the superclass has filled it.
 */
package org.gardavan.oyez.op.moo.detection.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageDetection", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/d2RegionFeature/text", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageDetection extends PythonTemplateImageDetection {
	public HuggingFacePteImageDetection(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		scriptFile = "classpath:hf_imgDetection.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Always written; an unset threshold becomes 0.9.
		modelParamMap.put("threshold", parameters.getParameterValueAsFloat("threshold", 0.9f));
		// A timeout is passed only when positive, so the -1 default or 0 omits the key.
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		if (timeout > 0) {
			modelParamMap.put("timeout", timeout);
		}
	}
}
