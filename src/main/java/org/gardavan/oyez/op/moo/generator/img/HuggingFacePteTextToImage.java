package org.gardavan.oyez.op.moo.generator.img;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

/**
 * The text to image processing node use model from huggingface with python template
 */

public class HuggingFacePteTextToImage extends PythonTemplateTextToImage {

    /**
     * The script path is assigned after the parent constructor, replacing any value it set.
     */
    public HuggingFacePteTextToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_txtToImage.py";
    }

}
