/*
 * Configures a zero-shot text classification operator on its Python-template parent. The
 * constructor sets the script path, and presetAttributes, after the parent's preset step, puts a
 * label array, an optional hypothesis template and a multi-label flag into the model parameter
 * map.
 */
package org.gardavan.oyez.op.moo.classification.txt;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteTextZeroShotClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/txt", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteZeroShotTextClassification
		extends PythonTemplateZeroShotTextClassification
{

	public HuggingFacePteZeroShotTextClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_txtZeroShotClassification.py";
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// candidate labels are given as a comma-separated list
		String value = parameters.getParameterValue("candidate_labels");
		// split does not trim, so "cat, dog" gives "cat" and " dog". It also drops trailing empty
		// strings, so "a,b," gives two elements, and a value with no comma gives a one-element
		// array.
		modelParamMap.put("candidate_labels", value.split(","));
		value = parameters.getParameterValue("hypothesis_template", "");
		// An empty template, which is the default, is left out of the map.
		if (value.length() > 0)
		{
			modelParamMap.put("hypothesis_template", value);
		}
		// This flag is always present, and it is false unless configured.
		modelParamMap.put("multi_label", parameters.getParameterValueAsBoolean("multi_label", false));
	}
}
