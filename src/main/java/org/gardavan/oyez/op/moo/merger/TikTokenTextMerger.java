/*
 * Groups text rows by an id column and writes them out as (id, text) rows whose size is measured
 * in tokens of a jtokkit encoding. presetAttributes must run first to set the encoding and
 * blockSize. innerOperate then reads the input row set, binds the column indexes and passes each
 * row to its per-row overload. Short texts build up in mapCache until the next one would reach
 * blockSize. Texts at or above blockSize first flush the pending text for their id, then go out
 * whole or split. finishOperate writes what is left on a normal finish.
 */
package org.gardavan.oyez.op.moo.merger;

import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import org.gardavan.wangee.job.RunningState;

/**
 * Merges texts sharing the same id into segments of up to blockSize tokens.
 *
 */
@OpDefiner(name = "TikTokenTextMerger",
        type = "Processing", version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/translation/txt", option = true)
        },
        parameters = "")
public class TikTokenTextMerger extends BaseProcessOperator implements OutputColumnSetMetadataCreator  {

    // Stays -1 until preBindColumnSetMetadata resolves it; the per-row overload relies on that
    // having run.
    protected int idColumnIndex = -1;
    protected int columnIndex = -1;

    // Pending text per id, always below blockSize tokens; an entry leaves when a later row for the
    // same id flushes it, or when the input ends.
    protected Map<String, TextTokenBean> mapCache = new HashMap<>();

    protected Encoding encoding;

    // Token budget per output text, 1024 when the blockSize parameter is absent.
    protected int blockSize;

    public TikTokenTextMerger(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createText2TextMetadata();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        // Counts rows for the per-row overload, which does not read it.
        int rowIndex = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Binding must come before the loop, since the per-row overload indexes rows with these
        // columns.
        preBindColumnSetMetadata(columnSetMetadata);
        createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        for (Object[] row : rowSet.getRows()) {
            // An early return here skips the rest of the rows; pending texts stay in mapCache.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(columnSetMetadata, rowIndex++, row);
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] row) {
        String idText = (String) row[idColumnIndex];
        String text = (String) row[columnIndex];
        List<Integer> tokens = encoding.encode(text);
        // Pending text for this id is written before the long text, so output for one id keeps
        // input order.
        if (tokens.size() >= blockSize) {
            TextTokenBean textTokenBean = mapCache.remove(idText);
            if (textTokenBean != null) {
                writeOut(idText, textTokenBean.text);
            }
            if (tokens.size() == blockSize) {
                writeOut(idText, text);
            } else {
                // Longer texts are cut into segments of up to blockSize tokens, e.g. 2048 tokens
                // with blockSize 1024 give two segments.
                writeOut(idText, tokens);
            }
        } else {
            // A text that is below blockSize is counted here again, and this count is what the
            // cache sums.
            int tokenCount = encoding.countTokens(text);
            TextTokenBean textTokenBean = mapCache.get(idText);
            if (textTokenBean != null) {
                // For example, with blockSize 1024, pending 600 plus new 500 gives 1100, so the
                // 600 goes out and the 500 starts a new entry. Pending 300 plus new 400 gives 700,
                // which is appended.
                if (textTokenBean.tokenCount + tokenCount >= blockSize) {
                    textTokenBean = mapCache.remove(idText);
                    writeOut(idText, textTokenBean.text);
                    cacheTextToken(idText, text, tokenCount);
                } else {
                    // The stored count is a sum of per-piece counts, not a count of the joined
                    // string.
                    textTokenBean.text = String.format("%s%s", textTokenBean.text, text);
                    textTokenBean.tokenCount += tokenCount;
                }
            } else {
                cacheTextToken(idText, text, tokenCount);
            }
        }
        // Rows are emitted through writeOut, not through the return value.
        return null;
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // What is still pending when the input ends is written before the ports are flushed.
        if (state == RunningState.FINISHED) {
            // Remaining ids come out in HashMap iteration order, which is unspecified, while each
            // id's own texts keep their order.
            for (Map.Entry<String, TextTokenBean> entry : mapCache.entrySet()) {
                writeOut(entry.getKey(), entry.getValue().text);
            }
            mapCache.clear();
        }
        super.finishOperate(state, errorMessage);
    }

    protected void writeOut(String idText, List<Integer> tokens) {
        List<String> segmentList = splitByTokens(tokens);
        for (String segment : segmentList) {
            writeOut(idText, segment);
        }
    }

    // Decodes every run of blockSize tokens into one string. For example, 2500 tokens with
    // blockSize 1024 give pieces of 1024, 1024 and 452 tokens.
    protected List<String> splitByTokens(List<Integer> tokens) {
        List<String> retLists = new LinkedList<>();
        List<Integer> retList = new LinkedList<>();
        // Counts from 1, so the check below fires on the blockSize-th token of each run.
        int tokenIndex = 1;
        for (Integer token : tokens) {
            retList.add(token);
            if (tokenIndex == blockSize) {
                retLists.add(encoding.decode(retList));
                tokenIndex = 1;
                retList = new LinkedList<>();
            } else {
                tokenIndex++;
            }
        }
        // Keeps the shorter tail run; an empty token list yields no segments.
        if (!retList.isEmpty()) {
            retLists.add(encoding.decode(retList));
        }
        return retLists;
    }

    // Replaces any existing entry for the id, so callers remove or flush the old one first.
    protected void cacheTextToken(String idText, String text, int tokenCount) {
        TextTokenBean textTokenBean = new TextTokenBean();
        textTokenBean.text = text;
        textTokenBean.tokenCount = tokenCount;
        mapCache.put(idText, textTokenBean);
    }

    protected void writeOut(String idText, String text) {
        // The layout matches the two-column text-to-text metadata: id first, then text.
        Object[] row = new Object[2];
        row[0] = idText;
        row[1] = text;
        // Rows are batched by the engine's row batch size and carry the input port's watermark.
        outputPort.writeWithRowBatch(this, row,
                inputPort.getWaterMark(), getEngineContext().getRowBatchSize());
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // valueOf throws IllegalArgumentException when the parameter does not name an EncodingType
        // constant.
        EncodingType encodingType =
                EncodingType.valueOf(parameters.getParameterValue("encodingType"));
        encoding = LLModelUtils.getTokenEncoding(encodingType);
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
        // The columns are the ones the idColumn and columnName parameters name.
        idColumnIndex = columnSetMetadata.getColumnIndex(parameters.getParameterValue("idColumn"));
        // An unknown column stops the operator before any row is read.
        if (idColumnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", parameters.getParameterValue("idColumn")));
        }
        columnIndex = columnSetMetadata.getColumnIndex(parameters.getParameterValue("columnName"));
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", parameters.getParameterValue("columnName")));
        }
    }

    @Override
    public ColumnSetMetadata createColumnSetMetadata(String name) {
        return MooColumnSetMetadataLibrary.createText2TextMetadata();
    }

    // Holds an id's pending concatenated text and the summed token count that decides when it is
    // flushed.
    protected class TextTokenBean {

        protected String text;
        protected int tokenCount;
    }


}
