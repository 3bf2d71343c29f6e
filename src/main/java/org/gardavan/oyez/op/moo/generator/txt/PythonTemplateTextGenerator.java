/*
 * A text-generation operator on the template-based base class; all it adds is that its output
 * always uses the fixed text-generation column layout, whatever the input layout.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPteGenerator;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public class PythonTemplateTextGenerator extends AbstractPteGenerator {
    public PythonTemplateTextGenerator(FlowNodeMetadata operatorMetadata,
                                       FlowNode parent,
                                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * The incoming metadata is not consulted; the output shape comes only from the library's
     * text-generation layout, the same one WebTextGenerator uses.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
    }
}
