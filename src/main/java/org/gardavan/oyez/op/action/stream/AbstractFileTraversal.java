package org.gardavan.oyez.op.action.stream;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.input.stream.AbstractGdBracketInput;

/**
 * Lists the files of a file system (the "files" group of the bracket inputs) and writes one
 * "/streamInfo" row per file, without opening it. The broker is published in the engine context
 * under its URL, so later steps (a file action) reach the files by the UFLs in the rows.
 */
public abstract class AbstractFileTraversal extends AbstractGdBracketInput {

    public AbstractFileTraversal(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }
}
