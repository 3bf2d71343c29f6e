package org.gardavan.oyez.op.moo.generator.img;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

/**
 * The image to image processing node use model from huggingface with python template
 */

public class HuggingFacePteImageToImage extends PythonTemplateTextToImage {

    /**
     * Same parent as the text-to-image node; only the script file differs, set after the parent
     * constructor.
     */
    public HuggingFacePteImageToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:hf_imgToImage.py";
    }

}
