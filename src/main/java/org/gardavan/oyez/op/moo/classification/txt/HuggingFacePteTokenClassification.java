/*
 * Configures a token classification operator on its Python-template parent. The constructor sets
 * the script path, and presetAttributes, after the parent's preset step, adds an optional stride
 * and an aggregation strategy to the model parameter map.
 */
package org.gardavan.oyez.op.moo.classification.txt;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteTokenClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/token", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteTokenClassification
		extends PythonTemplateTokenClassification
{

	public HuggingFacePteTokenClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_tokenClassification.py";
	}
	
	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// a non-positive stride is not passed on
		int stride = parameters.getParameterValueAsInt("stride", 0);
		if(stride > 0)
		{
			modelParamMap.put("stride", stride);
		}
		// This entry is always put, so the map carries "none" when nothing is configured.
		modelParamMap.put("aggregation_strategy", parameters.getParameterValue("aggregation_strategy", "none"));
	}
}
