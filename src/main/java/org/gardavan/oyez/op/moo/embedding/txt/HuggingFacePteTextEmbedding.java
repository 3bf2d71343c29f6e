/*
 * Configures a flow operator for text embedding that keeps all behaviour of the inherited Python
 * template and only selects its own classpath script, taking input from a port typed with the root
 * data type.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HuggingFacePteTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = @Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true), parameters = "<parameters/>", compoxes = {})
public class HuggingFacePteTextEmbedding extends PythonTemplateTextEmbedding {
	public HuggingFacePteTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Assigned after the superclass constructor, replacing any path it set.
		scriptFile = "classpath:hf_txtEmbedding.py";
	}
}
