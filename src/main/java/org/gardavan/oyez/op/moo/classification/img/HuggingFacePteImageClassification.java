/*
 * Configures an image classification operator on its Python-template parent. The constructor picks
 * the script and a class-list resource. presetAttributes then adds a top-k count and an optional
 * timeout to the model parameter map, after the parent's own preset step has run.
 */
package org.gardavan.oyez.op.moo.classification.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageClassification extends PythonTemplateImageClassification
{
	public HuggingFacePteImageClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_imgClassification.py";
		this.dictResources = new String[] { "classpath:imagenet_classes.txt" };
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);

		// top_k is always put into the map, and it is 5 when no value is configured.
		modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 5));
		// a non-positive timeout is not passed on
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		// For example, a timeout of 30 is added as 30, while 0 or an unset value (read as -1)
		// leaves the key out of the map.
		if (timeout > 0)
		{
			modelParamMap.put("timeout", timeout);
		}
	}
}
