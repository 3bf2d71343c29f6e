/*
 * Splits the text column of each input row into pieces of at most blockSize tokens, using a
 * jtokkit Encoding chosen by the encodingType parameter. Before the rows are processed,
 * preBindColumnSetMetadata turns the configured id and text column names into indexes. Text that
 * fits in one block is written out unchanged. Longer text is cut into consecutive token chunks,
 * and each chunk is decoded back to a string. Each piece goes out as an (id, text) row in row
 * batches, and row processing relies on presetAttributes having set encoding and blockSize.
 */
package org.gardavan.oyez.op.moo.splitter;

import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.util.LLModelUtils;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * 基于openai分词器（以encodingType配置）对输入文本按blockSize个token进行分割
 */
@OpDefiner(name = "TikTokenTextSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/translation/txt", option = true) }, parameters = "")
public class TikTokenTextSplitter extends BaseProcessOperator
        implements OutputColumnSetMetadataCreator {

    protected String idColumn;
    // Stays -1 until preBindColumnSetMetadata resolves it; that method throws instead of leaving
    // -1 in place.
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;
    protected Encoding encoding;
    protected int blockSize;

    public TikTokenTextSplitter(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createText2TextMetadata();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Must run before the loop, because per-row processing indexes rows by the resolved column
        // positions.
        preBindColumnSetMetadata(columnSetMetadata);
        createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        for (Object[] row : rowSet.getRows()) {
            // Checked before each row, so rows already written remain written when the run stops
            // early.
            if (getEngineContext().isTermination()) {
                return;
            }
            // The returned array is ignored; output happens only through writeOut.
            innerOperate(columnSetMetadata, i++, row);
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i,
            Object[] row) {
        // Both columns are cast to String, so a non-String value fails here with
        // ClassCastException.
        String idText = (String) row[idColumnIndex];
        String text = (String) row[columnIndex];
        List<Integer> tokens = encoding.encode(text);
        // With blockSize 1024 and 1000 tokens, the original text is written without being decoded
        // again; exactly 1024 tokens also takes this path.
        if (tokens.size() <= blockSize) {
            writeOut(idText, text);
        } else {
            List<String> segmentList = splitByTokens(tokens);
            for (String segment : segmentList) {
                writeOut(idText, segment);
            }
        }
        return null;
    }

    protected void writeOut(String idText, String text) {
        // The row layout is the id at index 0 and the text at index 1.
        Object[] row = new Object[2];
        row[0] = idText;
        row[1] = text;
        outputPort.writeWithRowBatch(this, row, inputPort.getWaterMark(),
                getEngineContext().getRowBatchSize());
    }

    protected List<String> splitByTokens(List<Integer> tokens) {
        List<String> retLists = new LinkedList<String>();
        List<Integer> retList = new LinkedList<Integer>();
        // i is the 1-based position within the current chunk, so when it equals blockSize the
        // chunk is full. With blockSize 3 and tokens t1..t7, the output is [t1 t2 t3], [t4 t5 t6],
        // [t7].
        int i = 1;
        for (Integer token : tokens) {
            retList.add(token);
            // If blockSize is zero or negative, i never matches it, and all tokens end up in the
            // single trailing segment.
            if (i == blockSize) {
                retLists.add(encoding.decode(retList));
                i = 1;
                retList = new LinkedList<Integer>();
                continue;
            }
            i++;
        }
        // remaining tokens that do not fill a whole block
        if (!retList.isEmpty()) {
            retLists.add(encoding.decode(retList));
        }
        return retLists;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");

        EncodingType encodingType = EncodingType
                .valueOf(parameters.getParameterValue("encodingType"));
        encoding = LLModelUtils.getTokenEncoding(encodingType);
        // 1024 is the fallback passed to getParameterValueAsInt.
        blockSize = parameters.getParameterValueAsInt("blockSize", 1024);
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        if (idColumnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", idColumn));
        }
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", columnName));
        }
    }

    @Override
    public ColumnSetMetadata createColumnSetMetadata(String name) {
        // This returns the same metadata as createOutputColumnSetMetadata, so the declared schema
        // matches the rows written.
        return MooColumnSetMetadataLibrary.createText2TextMetadata();
    }

}
