/*
 * Splits the text in one configured column of each incoming row into paragraph-based chunks and
 * emits them as rows of a single string column. The no-argument innerOperate reads one row set and
 * resolves the column index once through preBindColumnSetMetadata. It then passes each row to the
 * row-level innerOperate, which writes its own row set to the output port. columnName and
 * bytesSize are filled by presetAttributes, so it has to run before the first row is processed.
 */
package org.gardavan.oyez.op.processing.v.transformer;

import java.util.List;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.parser.TextToken;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.txtx.text.TextStructExtractor;

@OpDefiner(name = "TextSplit", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true)}, parameters = "", compoxes = {})
public class TextSplit extends BaseProcessOperator {

    public String columnName;
    // Chunk limit, measured as the String length of the paragraph text. Zero or a negative value
    // means one row per paragraph.
    public int bytesSize = -1;

    // -1 means not yet resolved. It is set from the first row set's metadata and kept for every
    // later call.
    public int columnIndex = -1;

    /**
     * 构造函数
     */
    public TextSplit(FlowNodeMetadata operatorMetadata, FlowNode parent,
                     EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * 创建输出数据流的元数据结构
     *
     * @param columnSetMetadata 输入数据流
     */
    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // The output schema ignores the input metadata and has a single STRING column named after
        // the columnName parameter.
        String paramColumnName = parameters.getParameterValue("columnName");
        GeneralColumnSetMetadata outputColumnSetMetadata = new GeneralColumnSetMetadata(
                "/");
        GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(paramColumnName);
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outputColumnSetMetadata.addColumn(columnMetadata);
        return outputColumnSetMetadata;
    }

    /**
     * 执行算子
     */
    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        int rowIndex = 0;
        ColumnSetMetadata columnSetMetadata = rowSet
                .getColumnSetMetadata();
        // columnIndex has to be resolved here, before any row values are read by position.
        preBindColumnSetMetadata(columnSetMetadata);
        for (Object[] objRow : rowSet.getRows()) {
            // When the engine terminates, the remaining rows are skipped and nothing more is
            // emitted.
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                innerOperate(columnSetMetadata, rowIndex++, objRow);
            } catch (Throwable e) {
                // reportErrorAndRun decides whether a failing row is skipped. When it returns
                // false, the whole operation stops with the original cause.
                if (!reportErrorAndRun(objRow, e)) {
                    throw new OperationInterruptionException(e);
                }
            }
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objRow) {
        // Each input row gets its own output row set, which is written separately at the end of
        // this method.
        PlRowSet plRowSet = new GeneralPlRowSet("dataOut", createOutputColumnSetMetadata(columnSetMetadata));
        String text = (String) objRow[columnIndex];
        // Short text passes through unchanged as one row. With bytesSize 0 only empty text takes
        // this branch, and with a negative value no text does.
        if (text.length() <= bytesSize) {
            plRowSet.getRows().add(new Object[]{text});
        } else {
            List<TextToken> paragraphs = TextStructExtractor.extractParagraphs(text);
            int sumParagraphLen = 0;
            int index = 0;
            StringBuffer sb = new StringBuffer();
            for (TextToken paragraph : paragraphs) {
                // With a non-positive limit, each paragraph becomes its own row.
                if (bytesSize <= 0) {
                    plRowSet.getRows().add(new Object[]{paragraph.getToken()});
                } else {
                    // Only paragraph lengths are counted; the "\n" separators added to sb do not
                    // count against bytesSize.
                    sumParagraphLen += paragraph.getToken().length();
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(paragraph.getToken());
                    // A chunk is flushed once it already exceeds the limit, so a single paragraph
                    // longer than bytesSize is emitted alone, or when the last paragraph is
                    // reached. Example with bytesSize 10 and paragraph lengths 4, 5, 3: after 4
                    // the look-ahead 4+5=9 keeps accumulating; after 9 the look-ahead 9+3=12
                    // flushes "p1\np2"; the last paragraph then flushes "p3".
                    if (sumParagraphLen > bytesSize || index == paragraphs.size() - 1) {
                        plRowSet.getRows().add(new Object[]{sb.toString()});
                        sb.setLength(0);
                        sumParagraphLen = 0;
                        index++;
                    } else {
                        // 若加上下一段会超出上限，则先输出当前累积的段落
                        int nextLen = paragraphs.get(index + 1).getToken().length();
                        // index mirrors the loop position and must advance in both branches.
                        // Otherwise the look-ahead and the last-paragraph check would read the
                        // wrong paragraph.
                        index++;
                        if (sumParagraphLen + nextLen > bytesSize) {
                            plRowSet.getRows().add(new Object[]{sb.toString()});
                            sb.setLength(0);
                            sumParagraphLen = 0;
                        }
                    }
                }
            }
        }
        // The output carries the input port's current watermark. null is returned because results
        // leave only through the port.
        outputPort.write(plRowSet, inputPort.getWaterMark());
        return null;
    }

    /**
     * 预先设置属性值
     *
     * @param groupParameter
     */
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        columnName = parameters
                .getParameterValue("columnName");
        // Both values are read from the inherited parameters, not from the groupParameter
        // argument.
        bytesSize = parameters.getParameterValueAsInt("bytesSize");
    }

    /**
     * 构建特征状态
     */
    @Override
    protected void buildFeatureStates() {
    }

    /**
     * 运行期初始化
     */
    @Override
    protected void operatorInitialize() {
    }

    /**
     * 运行期销毁
     */
    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Later row sets reuse this position even if their column layout differs.
        if (columnIndex == -1) {
            columnIndex = columnSetMetadata.getColumnIndex(columnName);
        }
    }


}
