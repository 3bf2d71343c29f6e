/*
 * Prepares text rows for the Python template token classification pipeline and shapes its results
 * in one of two modes set by the flattenMode parameter. In flatten mode, the default, readData
 * sends [id, text] pairs and writeOut passes the per-token results through unchanged. In compact
 * mode the text column doubles as the id. readData caches each input row in textCache under its
 * text, and writeOut regroups the per-token results into one row per text: the cached input row
 * plus a trailing array of token maps. Column binding happens on the first row set and also fixes
 * the metadata the compact output layout is built from.
 */
package org.gardavan.oyez.op.moo.classification.txt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

//词汇分类
public class PythonTemplateTokenClassification extends AbstractPtePipeline {
    /**
     * Defaults to true; presetAttributes replaces it with the flattenMode parameter.
     */
    protected boolean flattenMode = true;
    protected String idColumn;
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;
    /**
     * Set only by bindColumnIndex, so the compact layout from createOutputColumnSetMetadata relies
     * on a row set having been read first.
     */
    protected ColumnSetMetadata bindedColumnSetMetadata;

    /**
     * Maps a text to its whole input row in compact mode; toCompactRows removes each entry when it
     * opens that text's group. Two input rows with the same text share one entry, the later
     * replacing the earlier.
     */
    protected Map<String, Object[]> textCache = new HashMap<>();

    public PythonTemplateTokenClassification(FlowNodeMetadata operatorMetadata,
                                             FlowNode parent,
                                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        if (flattenMode) {
            return MooColumnSetMetadataLibrary.createTokenMetadata();
        }

        return MooColumnSetMetadataLibrary.createCompactTokensMetadata(bindedColumnSetMetadata, columnName);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        flattenMode = parameters.getParameterValueAsBoolean("flattenMode", true);
        if (flattenMode) {
            // idColumn is read only in flatten mode; in compact mode it is never looked up.
            idColumn = parameters.getParameterValue("idColumn");
        }
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }

        // columnIndex, not idColumnIndex, marks binding here, because it is bound in both modes.
        if (columnIndex == -1) {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }

        List<String[]> sentences = new LinkedList<>();
        for (Object[] row : plRowSet.getRows()) {
            String[] r = new String[2];
            r[0] = (String) row[idColumnIndex];
            r[1] = (String) row[columnIndex];
            if (!flattenMode) {
                // The full input row is cached so the compact output can repeat all its columns.
                textCache.put(r[0], row);
            }
            sentences.add(r);
        }

        return sentences;
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        if (flattenMode) {
            idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
            if (idColumnIndex == -1) {
                throw new OperationRuntimeException(
                        String.format("There is no column named '%s'!", idColumn));
            }
        }
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", columnName));
        }
        // without an id column the text itself serves as id
        if (!flattenMode) {
            idColumnIndex = columnIndex;
        }
        // Kept for createOutputColumnSetMetadata, which builds the compact layout from the input
        // columns and columnName.
        bindedColumnSetMetadata = new GeneralColumnSetMetadata(columnSetMetadata);
    }

    @Override
    public void writeOut(String portName, List<Object[]> rows) {
        if (flattenMode) {
            // In flatten mode each token result is one output row; compact mode regroups the rows
            // first.
            super.writeOut(portName, rows);
        } else {
            super.writeOut(portName, toCompactRows(rows));
        }
    }

    /**
     * Rows must come grouped by column 0, and a change of value there starts a new output row. Every
     * row's token fields are collected, the first of each group's too.
     */
    protected List<Object[]> toCompactRows(List<Object[]> rows) {
        List<Object[]> compactRows = new LinkedList<>();

        String text = null;
        Object[] outRow = null;
        List<Map<String, Object>> tokenMaps = null;
        for (Object[] row : rows) {
            // Starting from a null text, the first row always opens a group; each later change of
            // column 0 opens another.
            if (!Objects.equals(text, row[0])) {
                if (outRow != null) {
                    // The finished group's token maps fill the last slot of its output row before
                    // a new group begins.
                    outRow[outRow.length - 1] = tokenMaps.toArray(new Map[tokenMaps.size()]);
                }
                text = (String) row[0];
                // The cached row is taken out, keeping textCache from growing, and copied into a
                // row one slot longer, leaving room for the token array.
                Object[] o = textCache.remove(row[0]);
                outRow = new Object[o.length + 1];
                tokenMaps = new LinkedList<>();
                System.arraycopy(o, 0, outRow, 0, o.length);
                compactRows.add(outRow);
            }
            {
                // Fields 1 to 6 of a result row become token, label, prob, index, startPos and
                // endPos. For example, results for texts "a", "a", "b" give two output rows
                // holding two and one token maps.
                Map<String, Object> tokenMap = new HashMap<>();
                tokenMap.put("token", row[1]);
                tokenMap.put("label", row[2]);
                tokenMap.put("prob", row[3]);
                tokenMap.put("index", row[4]);
                tokenMap.put("startPos", row[5]);
                tokenMap.put("endPos", row[6]);
                tokenMaps.add(tokenMap);
            }
        }

        if (outRow != null) {
            // The last group has no following change of text, so its tokens are stored here; an
            // empty input leaves outRow null and returns an empty list.
            outRow[outRow.length - 1] = tokenMaps.toArray(new Map[tokenMaps.size()]);
        }

        return compactRows;
    }
}
