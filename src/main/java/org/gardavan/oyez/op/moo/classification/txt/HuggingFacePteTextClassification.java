/*
 * Configures a text classification operator on its Python-template parent. The constructor sets
 * the script path, and presetAttributes, once the parent's preset step has run, adds
 * function_to_apply to the model parameter map only when it names something other than the
 * default.
 */
package org.gardavan.oyez.op.moo.classification.txt;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteTextClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/txt", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteTextClassification extends PythonTemplateTextClassification
{
	public HuggingFacePteTextClassification(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_txtClassification.py";
	}
	
	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// An unset value reads as "default", so an unconfigured operator adds no entry, while any
		// other string, such as "softmax", is passed through unchanged. The comparison is
		// case-sensitive, so "Default" would be passed on.
		String function_to_apply = parameters.getParameterValue("function_to_apply", "default");
		// "default" is not passed on, leaving the choice to the model
		if(!function_to_apply.equals("default"))
		{
			modelParamMap.put("function_to_apply", function_to_apply);
		}
	}
}
