/*
 * Configures an image classification operator on its Python-template parent, using its own script
 * and a class-list resource. presetAttributes first runs the parent's preset step, then adds a
 * top-k count and an optional timeout to the model parameter map.
 */
package org.gardavan.oyez.op.moo.classification.img;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageVitClassification", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/classification/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageVitClassification extends PythonTemplateImageClassification
{

	public HuggingFacePteImageVitClassification(
			FlowNodeMetadata operatorMetadata,
			FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:hf_imgTransCls.py";
		this.dictResources = new String[] { "classpath:imagenet_classes.txt" };
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);

		// top_k is always written to the map, with 5 used when the parameter is missing.
		modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 5));
		// a non-positive timeout is not passed on
		int timeout = parameters.getParameterValueAsInt("timeout", -1);
		// For example, a timeout of 10 is put as 10, but the default -1 or a 0 keeps the key
		// absent.
		if (timeout > 0)
		{
			modelParamMap.put("timeout", timeout);
		}
	}
}
