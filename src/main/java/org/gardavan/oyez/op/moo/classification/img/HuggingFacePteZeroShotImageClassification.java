/*
 * Configures a zero-shot image classification operator on its Python-template parent. The
 * constructor sets the script path. presetAttributes, after the parent's preset step, copies the
 * candidate labels, an optional hypothesis template and an optional timeout into the model
 * parameter map.
 */
package org.gardavan.oyez.op.moo.classification.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteZeroShotImageClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteZeroShotImageClassification
		extends PythonTemplateZeroShotImageClassification
{
	public HuggingFacePteZeroShotImageClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_imgZeroShotClassification.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// The labels go in as the raw parameter string without being split, unlike the zero-shot
		// text operator, which splits them on commas.
		modelParamMap.put("candidate_labels", parameters.getParameterValue("candidate_labels"));
		String hypothesisTemplate = parameters.getParameterValue("hypothesis_template", "");
		// An empty template, which is also what an unset parameter yields, keeps the key out of
		// the map.
		if (hypothesisTemplate.length() > 0)
		{
			modelParamMap.put("hypothesis_template", hypothesisTemplate);
		}
		
		// a non-positive timeout is not passed on
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		// For example, 20 is passed through as 20, while the default -1 is dropped.
		if (timeout > 0)
		{
			modelParamMap.put("timeout", timeout);
		}
	}
}
