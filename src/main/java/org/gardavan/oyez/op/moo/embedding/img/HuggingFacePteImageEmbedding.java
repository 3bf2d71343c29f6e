/*
 * Configures a flow operator for image embedding that keeps all behaviour of the inherited Python
 * template and only selects its own classpath script; it adds no model parameters of its own.
 */
package org.gardavan.oyez.op.moo.embedding.img;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteImageEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = @Port(name = "embeddingOut", flowDataType = "/embedding/stream", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteImageEmbedding extends PythonTemplateImageEmbedding {
	public HuggingFacePteImageEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Set after super(...) returns, so it replaces any script path the superclass constructor
		// assigned.
		scriptFile = "classpath:hf_imgEmbedding.py";
	}
}
