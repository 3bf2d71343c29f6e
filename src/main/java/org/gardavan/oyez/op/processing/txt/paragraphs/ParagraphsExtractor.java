/*
 * Splits one text column of each input row into paragraphs, sentences or regex-delimited blocks,
 * and emits one output row per piece. Each output row holds the configured pass-through columns
 * followed by a trailing string column named "token". presetAttributes reads the configuration
 * first; innerOperate then reads the input row set and binds column positions on the first row it
 * handles. It dispatches each row on the extract mode, and write sends the resulting rows on in
 * batches. Null or empty text gives a single row whose token is null or "".
 */
package org.gardavan.oyez.op.processing.txt.paragraphs;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.parser.TextToken;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.txtx.text.TextStructExtractor;
import org.gardavan.txtx.text.TextStructExtractor.BoundaryExtractionMode;

@OpDefiner(name = "ParagraphsExtractor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "")
public class ParagraphsExtractor extends BaseProcessOperator {
    public String columnName;
    // Stays -1 until bind runs, so the per-row method triggers binding only while the index is
    // still unset.
    public int columnNameIndex = -1;

    // 提取模式
    // paragraph: 段落
    // sentence: 句子
    // block: 块
    protected String extractMode;

    // 是否保留标点
    protected boolean reservedPunctuation;

    // 需要保留的列集合
    protected String[] columns;
    // Input positions of the pass-through columns, in the same order as columns. presetAttributes
    // only allocates this array zero-filled, and bind fills in the real values.
    protected int[] columnIndexes;

    // 采用<开始正则，开始处理模式> <结束正则，结束处理模式>或者<正则-处理模型>从文本流中解析所需要的文本片段
    protected Pair<String, BoundaryExtractionMode> startPair;
    protected Pair<String, BoundaryExtractionMode> endPair;
    // pair key: 表达式；pair value: BoundaryExtractionMode
    protected List<Pair<String, BoundaryExtractionMode>> boundaryPatterns;
    protected Pair<String, BoundaryExtractionMode> endPattern;

    // 输出列集合元数据
    protected ColumnSetMetadata outputColumnSetMetadata;

    public ParagraphsExtractor(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Pass-through columns come first, in configured order, and the string "token" column comes
    // last, matching the slot layout that buildResult produces.
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata outputColumnSetMetadata = new GeneralColumnSetMetadata(
                "/");
        for (String columnName : columns) {
            outputColumnSetMetadata
                    .addColumn(columnSetMetadata.getColumn(columnName));
        }
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("token");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outputColumnSetMetadata.addColumn(columnMetadata);
        return outputColumnSetMetadata;
    }

    protected void innerOperate() {
        // The whole input row set is read at once, and the rows are numbered from 0 as they are
        // handed to the per-row method.
        PlRowSet rowSet = inputPort.read();
        int rowIndex = 0;
        ColumnSetMetadata columnSetMetadata = rowSet
                .getColumnSetMetadata();
        preBindColumnSetMetadata(columnSetMetadata);
        for (Object[] row : rowSet.getRows()) {
            // Termination is checked before each row, so stopping leaves the remaining rows
            // untouched while batches already written stay written.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(columnSetMetadata, rowIndex++, row);
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int index, Object[] row) {
        if (columnNameIndex == -1) {
            bind(columnSetMetadata);
        }
        Object object = row[columnNameIndex];
        // A null cell still produces one output row with a null token. Output metadata is built
        // anew here rather than taken from the cached field.
        if (object == null) {
            PlRowSet outRowSet = createRowSet(
                    createOutputColumnSetMetadata(columnSetMetadata));
            outRowSet.addRow(buildResult(row, null));
            outputPort.write(outRowSet, inputPort.getWaterMark());
            return null;
        }
        // The cast assumes the bound column holds strings; any other value type throws
        // ClassCastException.
        String text = (String) object;
        if (text.isEmpty()) {
            PlRowSet outRowSet = createRowSet(
                    createOutputColumnSetMetadata(columnSetMetadata));
            outRowSet.addRow(buildResult(row, ""));
            outputPort.write(outRowSet, inputPort.getWaterMark());
            return null;
        }

        List<TextToken> textTokens;
        // If the mode matches none of the three cases, the row produces no output at all. A null
        // mode makes the string switch throw NullPointerException.
        switch (extractMode) {
        case "paragraph":
            textTokens = TextStructExtractor.extractParagraphs(text);
            write(row, textTokens);
            break;
        case "sentence":
            textTokens = TextStructExtractor.extractSentences(text,
                    reservedPunctuation);
            write(row, textTokens);
            break;
        case "block":
            textTokens = TextStructExtractor.extractBlocks(text, startPair,
                    endPair, boundaryPatterns);
            write(row, textTokens);
            break;
        }
        // The return value is always null, because results leave only through outputPort.
        return null;
    }

    protected Object[] buildResult(Object[] row, Object token) {
        // For example, pass-through indexes {3, 0} give [row[3], row[0], token], so the token
        // always takes the last slot.
        Object[] result = new Object[columnIndexes.length + 1];
        for (int i = 0; i < columnIndexes.length; i++) {
            result[i] = row[columnIndexes[i]];
        }
        result[columnIndexes.length] = token;
        return result;
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        this.columnName = groupParameter.getParameterValue("columnName");
        this.extractMode = groupParameter.getParameterValue("extractMode");
        // Block settings are read only in block mode. An empty start or end regex leaves startPair
        // or endPair null. BoundaryExtractionMode.valueOf throws IllegalArgumentException when the
        // configured type is not an exact constant name.
        if (extractMode.equals("block")) {
            GroupParameter blockParameter = (GroupParameter) parameters
                    .getParameter("blockConf");
            String startRegex = blockParameter.getParameterValue("startRegex",
                    "");
            if (!startRegex.isEmpty()) {
                String blockType = blockParameter
                        .getParameterValue("startBlockType");
                this.startPair = new Pair<String, BoundaryExtractionMode>(
                        startRegex,
                        BoundaryExtractionMode.valueOf(blockType));
            }
            String endRegex = blockParameter.getParameterValue("endRegex", "");
            if (!endRegex.isEmpty()) {
                String blockType = blockParameter
                        .getParameterValue("endBlockType");
                this.endPair = new Pair<String, BoundaryExtractionMode>(endRegex,
                        BoundaryExtractionMode.valueOf(blockType));
            }
            // Each row of the rule table becomes one (regex, mode) pair, and the pairs keep table
            // order.
            TableParameter tableParameter = (TableParameter) blockParameter
                    .getParameter("extractRuleSet");
            List<RowParameter> rowParams = tableParameter.getParameters();
            this.boundaryPatterns = new ArrayList<Pair<String, BoundaryExtractionMode>>(
                    rowParams.size());
            for (RowParameter rowParameter : rowParams) {
                String regex = rowParameter.getParameterValue("regex");
                String blockType = rowParameter.getParameterValue("blockType");
                BoundaryExtractionMode extractionMode = BoundaryExtractionMode
                        .valueOf(blockType);
                boundaryPatterns
                        .add(new Pair<String, BoundaryExtractionMode>(regex,
                                extractionMode));
            }
        }

        // This flag is read in every mode, but only the sentence case passes it on.
        this.reservedPunctuation = groupParameter
                .getParameterValueAsBoolean("reservedPunctuation");
        TableParameter columnSetParam = (TableParameter) parameters
                .getParameter("columnSet");
        List<RowParameter> columnSetParams = columnSetParam
                .getParameters();
        // Both arrays are sized to the column table. An empty table leaves them zero-length, so
        // output rows carry only the token.
        columns = new String[columnSetParams.size()];
        columnIndexes = new int[columnSetParams.size()];
        if (columnSetParams.size() > 0) {
            int i = 0;
            for (RowParameter rowParameter : columnSetParams) {
                columns[i] = rowParameter.getParameterValue("columnName");
                i++;
            }
        }
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }

    protected void bind(ColumnSetMetadata columnSetMetadata) {
        // Looks up the text column by its configured name; the result becomes the index read from
        // every row.
        columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columns != null) {
            // This replaces the zero-filled array from presetAttributes with the real input
            // positions.
            columnIndexes = ProcessOperatorHelper.bindIndexes(columnSetMetadata,
                    columns, null);
        }
        // The metadata is cached once here, and write reuses it for every batch.
        outputColumnSetMetadata = createOutputColumnSetMetadata(
                columnSetMetadata);
    }

    // Buffers result rows and flushes each time the count reaches the engine's row batch size,
    // then flushes any remainder. For example, a batch size of 2 and 5 tokens gives sets of 2, 2
    // and 1. Zero tokens write nothing, and each set carries the input port's current watermark.
    protected void write(Object[] row, List<TextToken> tokens) {
        int count = 0;
        List<Object[]> records = new ArrayList<Object[]>();
        for (TextToken textToken : tokens) {
            records.add(buildResult(row, textToken.getToken()));
            count++;
            // This is an equality test, so a batch size of zero or less never matches and all rows
            // go out in the final flush.
            if (count == getEngineContext().getRowBatchSize()) {
                PlRowSet outRowSet = createRowSet(outputColumnSetMetadata);
                outRowSet.addRows(records);
                outputPort.write(outRowSet, inputPort.getWaterMark());
                records.clear();
                count = 0;
            }
        }
        if (records.size() > 0) {
            PlRowSet outRowSet = createRowSet(outputColumnSetMetadata);
            outRowSet.addRows(records);
            outputPort.write(outRowSet, inputPort.getWaterMark());
            records.clear();
        }
    }

}
