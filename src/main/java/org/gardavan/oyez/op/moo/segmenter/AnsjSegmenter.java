/*
 * Splits the text in one column of each row into terms with an Ansj analyzer picked by a
 * configured mode name. presetAttributes turns the mode parameter into a numeric code kept in
 * segmentMode, which loadDict, parseText and both row operations read afterwards. innerOperate
 * keeps the row and appends an array of token maps to it, while flattenOperate emits one
 * fixed-width row per term keyed by the id column. The indexes columnIndex and idColumnIndex are
 * inherited fields.
 */
package org.gardavan.oyez.op.moo.segmenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ansj.domain.Term;
import org.ansj.library.DicLibrary;
import org.ansj.splitWord.analysis.BaseAnalysis;
import org.ansj.splitWord.analysis.DicAnalysis;
import org.ansj.splitWord.analysis.IndexAnalysis;
import org.ansj.splitWord.analysis.NlpAnalysis;
import org.ansj.splitWord.analysis.ToAnalysis;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.moo.segmenter.AnsjSegmenterDescriptor;

@OpDefiner(name = "AnsjSegmenter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/token", option = true)},
        parameters = "<parameters/>",
        compoxes = {})
public class AnsjSegmenter extends AbstractSegmenter {
    // Starts at 0, the base-analysis code, until presetAttributes assigns the configured mode.
    protected int segmentMode = 0;

    public AnsjSegmenter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The mode is set before the superclass step runs, so anything that step triggers already
        // sees the configured code.
        String segMode = parameters.getParameterValue(AnsjSegmenterDescriptor.PARAM_SEGMENT_MODE);
        segmentMode = mapping2SegmentMode(segMode);

        super.presetAttributes(groupParameter);
    }

    // Maps the mode name to the code parseText switches on: 1 analysis, 2 index, 3 nlp, 4 dict, and
    // anything else to 0 (base analysis). A null name throws from the string switch.
    protected int mapping2SegmentMode(String segmentMode) {
        switch (segmentMode) {
            case "analysis":
                return 1;
            case "index":
                return 2;
            case "nlp":
                return 3;
            case "dict":
                return 4;
            default:
                return 0;
        }
    }

    // Only the dictionary mode registers the custom terms in the "dic" library
    protected void loadDict() throws IOException {
        if (segmentMode != 4) {
            return;
        }

        Map<String, String[]> termMap = loadTermDict2();

        for (Map.Entry<String, String[]> entry : termMap.entrySet()) {
            // A term with no value array is inserted with a null nature and frequency 1000; for
            // example {"n", "500"} gives nature "n" and frequency 500. A non-numeric second entry
            // throws NumberFormatException from Integer.valueOf.
            String nature = null;
            int freq = 1000;

            if (entry.getValue() != null) {
                nature = entry.getValue()[0];
                if (entry.getValue().length > 1) {
                    freq = Integer.valueOf(entry.getValue()[1]);
                }
            }
            DicLibrary.insert("dic", entry.getKey(), nature, freq);
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        List<Term> terms = parseText((String) objects[this.columnIndex]);

        // One slot more than the column count holds the token array at index objects.length; with
        // three columns the row is copied into out[0..2] and the tokens go to out[3].
        Object[] out = new Object[columnSetMetadata.getColumnsCount() + 1];
        System.arraycopy(objects, 0, out, 0, objects.length);

        // The index counter matches the position in the array, so each map's "index" equals where
        // it is stored.
        Map<String, Object>[] tokens = new Map[terms.size()];
        int i = 0;
        for (Term term : terms) {
            Map<String, Object> outMap = new HashMap<>();
            outMap.put("token", term.getName());
            outMap.put("label", term.getNatureStr());
            outMap.put("prob", term.score());
            outMap.put("index", i);
            outMap.put("startPos", term.getOffe());
            // endPos is exclusive: a term at offset 2 whose name is two characters long ends at 4.
            outMap.put("endPos", term.getOffe() + term.getName().length());
            tokens[i++] = outMap;
        }
        out[objects.length] = tokens;

        return out;
    }

    protected List<Term> parseText(String text) {
        // Codes outside 1 to 4, including the default 0, fall through to BaseAnalysis.
        switch (this.segmentMode) {
            case 1:
                return ToAnalysis.parse(text).getTerms();
            case 2:
                return IndexAnalysis.parse(text).getTerms();
            case 3:
                return NlpAnalysis.parse(text).getTerms();
            case 4:
                return DicAnalysis.parse(text).getTerms();
            default:
                return BaseAnalysis.parse(text).getTerms();
        }
    }

    protected List<Object[]> flattenOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] row) {
        // A text that yields no terms gives an empty list, so the input row produces no output
        // rows.
        List<Object[]> outList = new LinkedList<>();
        List<Term> terms = parseText((String) row[this.columnIndex]);

        // The term index restarts at 0 for every input row, and start and end use the same
        // exclusive rule as innerOperate.
        int i = 0;
        for (Term term : terms) {
            // Fixed seven-slot row: id, token, label and prob (the term's score) first, then index,
            // start and end in slots 4 to 6.
            Object[] out = new Object[7];
            out[0] = row[this.idColumnIndex];
            out[1] = term.getName();
            out[2] = term.getNatureStr();
            out[3] = term.score();
            out[4] = i++;
            out[5] = term.getOffe();
            out[6] = term.getOffe() + term.getName().length();

            outList.add(out);
        }

        return outList;
    }
}
