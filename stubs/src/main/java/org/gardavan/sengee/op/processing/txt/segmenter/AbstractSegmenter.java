// Stand-in for the maker's AbstractSegmenter: only the members this project calls.
package org.gardavan.sengee.op.processing.txt.segmenter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractDictDependencyOperator;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * A dictionary segmenter over the columns of the "columnSet" table: the dictionary file
 * ("dictFile", through the file broker) has one "term,partOfSpeech" line a term, and the output
 * is the input columns followed by one "<column>_terms" array of terms for each of them.
 */
public abstract class AbstractSegmenter extends AbstractDictDependencyOperator {
    public AbstractSegmenter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata output = new GeneralColumnSetMetadata(columnSetMetadata);
        for (String column : columns) {
            GeneralColumnMetadata terms = new GeneralColumnMetadata(column + "_terms");
            terms.setType(MooColumnSetMetadataLibrary.OBJECT_ARRAY_TYPE);
            output.addColumn(terms);
        }
        return output;
    }

    /** term to (term, partOfSpeech); a line that is not "term,partOfSpeech" is refused. */
    protected Map<String, Pair<String, String>> loadTermDict() throws IOException {
        Map<String, Pair<String, String>> termMap = new HashMap<String, Pair<String, String>>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(localDictFile), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] segs = line.split(",");
                if (segs.length != 2) {
                    throw new IllegalArgumentException(String.format("'%s' is invalid!", line));
                }
                termMap.put(segs[0].trim(), new Pair<String, String>(segs[0].trim(), segs[1].trim()));
            }
        }
        return termMap;
    }
}
