/*
 * Configures an image classification operator on its Python-template parent, using its own script
 * and a class-list resource. presetAttributes first lets the parent fill its presets, then adds a
 * top-k count and an optional timeout to the model parameter map.
 */
package org.gardavan.oyez.op.moo.classification.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageTimmClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageTimmClassification extends PythonTemplateImageClassification
{

	public HuggingFacePteImageTimmClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_imgTimmCls.py";
		this.dictResources = new String[] { "classpath:imagenet_classes.txt" };
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);

		// This entry is always present, and it falls back to 5 when top_k is not configured.
		modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 5));
		// a non-positive timeout is not passed on
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		// For example, a configured 45 is passed as 45, while 0, a negative value or no value at
		// all (default -1) adds no timeout key.
		if (timeout > 0)
		{
			modelParamMap.put("timeout", timeout);
		}
	}
}
