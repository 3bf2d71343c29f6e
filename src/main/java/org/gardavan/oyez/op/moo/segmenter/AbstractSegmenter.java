/*
 * Splits a text column of each input row into terms, using a comma-separated dictionary file that
 * subclasses load through one of the two loaders. presetAttributes reads the mode and column
 * names. innerOperate reads one row set, resolves column indexes, builds output metadata and
 * passes each row to flattenOperate or to a three-argument innerOperate. It then writes the
 * collected rows with the input watermark, so idColumnIndex and columnIndex must be set before any
 * row is handled.
 */
package org.gardavan.oyez.op.moo.segmenter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractDictDependencyOperator;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class AbstractSegmenter extends AbstractDictDependencyOperator {
    /**
     * Chooses the flattened path (a list of rows per input row) or the compact path (at most one
     * row per input row), and whether idColumn is read at all.
     */
    protected boolean flattenMode = true;
    protected String idColumn;
    /**
     * Stays -1 until preBindColumnSetMetadata resolves it; in compact mode it equals columnIndex.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public AbstractSegmenter(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        flattenMode = parameters.getParameterValueAsBoolean("flattenMode",
                true);
        // idColumn is only read in flatten mode, since the compact path never looks it up.
        if (flattenMode) {
            idColumn = parameters.getParameterValue("idColumn");
        }
        columnName = parameters.getParameterValue("columnName");
    }

    /**
     * Each line must split into exactly two fields: "cat, noun" maps "cat" to the pair (cat,
     * noun), while "a,b,c" or "cat," (trailing empty fields are dropped by split) throws
     * IllegalArgumentException. A repeated term overwrites the earlier entry.
     */
    protected Map<String, Pair<String, String>> loadTermDict()
            throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(localDictFile)));
        Map<String, Pair<String, String>> termMap = new HashMap<String, Pair<String, String>>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] segs = line.split(",");
                if (segs.length != 2) {
                    throw new IllegalArgumentException(
                            String.format("'%s' is invalid!", line));
                }
                String term = segs[0].trim();
                termMap.put(term,
                        new Pair<String, String>(term, segs[1].trim()));
            }
            return termMap;
        } finally {
            // Runs even when a bad line throws, so the file handle is released.
            reader.close();
        }
    }

    /**
     * Lenient loader for a term followed by any number of values: "cat,noun,animal" maps cat to
     * [noun, animal], and "cat" alone maps it to null.
     */
    protected Map<String, String[]> loadTermDict2() throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(localDictFile)));
        Map<String, String[]> termMap = new HashMap<String, String[]>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] segs = line.split(",");
                // A line of only commas splits to no fields and is skipped.
                if (segs.length == 0) {
                    continue;
                }
                String term = segs[0].trim();
                if (segs.length == 1) {
                    termMap.put(term, null);
                    continue;
                }
                String[] va = new String[segs.length - 1];
                for (int i = 1; i < segs.length; i++) {
                    va[i - 1] = segs[i].trim();
                }
                termMap.put(term, va);
            }
            return termMap;
        } finally {
            reader.close();
        }
    }

    /**
     * Flatten mode uses fixed token metadata unrelated to the input, while compact mode derives it
     * from the input metadata and columnName.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        if (flattenMode) {
            return MooColumnSetMetadataLibrary.createTokenMetadata();
        } else {
            return MooColumnSetMetadataLibrary.createCompactTokensMetadata(
                    columnSetMetadata, columnName);
        }
    }

    protected void preBindColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        if (flattenMode) {
            idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
            // A missing column fails the whole operation before any row is processed.
            if (idColumnIndex == -1) {
                throw new OperationRuntimeException(
                        String.format("There is no column named '%s'!",
                                idColumn));
            }
        }
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!",
                            columnName));
        }
        // In compact mode the id index points at the text column itself.
        if (!flattenMode) {
            idColumnIndex = columnIndex;
        }
    }

    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        // Incremented at each call, so rows that return null or throw still use up an index.
        int rowIndex = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        preBindColumnSetMetadata(columnSetMetadata);
        PlRowSet outSet = createRowSet(
                createOutputColumnSetMetadata(columnSetMetadata));
        for (Object[] row : rowSet.getRows()) {
            // Returning here skips the final write, so rows gathered so far are discarded.
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                if (flattenMode) {
                    List<Object[]> out = flattenOperate(columnSetMetadata,
                            rowIndex++, row);
                    outSet.getRows().addAll(out);
                } else {
                    Object[] out = innerOperate(columnSetMetadata, rowIndex++,
                            row);
                    if (out == null) {
                        continue;
                    }
                    outSet.addRow(out);
                }
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Returns the output rows for one input row in the layout of createTokenMetadata; an empty
     * list adds nothing.
     */
    protected abstract List<Object[]> flattenOperate(
            ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] row);

}
