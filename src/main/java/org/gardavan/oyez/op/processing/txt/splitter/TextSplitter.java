/*
 * Splits the text held in one column of each input row into pieces and writes each piece to
 * dataOut as its own single-column row set, tagged with the input watermark. innerOperate() reads
 * one row set, resolves the column index once, then handles the rows in order, stopping between
 * rows when the engine signals termination. Text no longer than bytesSize characters goes out
 * whole. Longer text is packed by paragraphs, or cut into fixed-length blocks when sizeOnly is
 * set. A row that throws goes to reportErrorAndRun, and the operation is interrupted when that
 * returns false.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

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

/*
 * columnName, bytesSize, sizeOnly
 * */
@OpDefiner(name = "TextSplitter", type = "Reader", inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true)}, computionFramework = "oyez", version = "1.0", portrait = "", parameters = "", compoxes = {})
public class TextSplitter extends BaseProcessOperator {
	protected String columnName;
	// Limit in characters, compared with String.length(); stays -1 until presetAttributes() reads
	// the bytesSize parameter.
	protected int bytesSize = -1;
	// -1 means not yet resolved; preBindColumnSetMetadata() sets it once and later calls keep the
	// cached value.
	protected int columnIndex = -1;
	protected boolean sizeOnly = false;

	public TextSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Ignores its argument and builds one string column named by the columnName parameter, so
	// every output set has the same shape.
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		String columnName = parameters.getParameterValue("columnName");
		// 只有一列
		GeneralColumnSetMetadata setMetadata = new GeneralColumnSetMetadata("/");
		GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(columnName);
		columnMetadata.setType(DataTypeUtils.STRING_TYPE);
		setMetadata.addColumn(columnMetadata);
		return setMetadata;
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = inputPort.read();
		int rowIndex = 0;
		ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
		// Must run before the loop, because the per-row method reads columnIndex.
		preBindColumnSetMetadata(columnSetMetadata);
		for (Object[] row : rowSet.getRows()) {
			if (getEngineContext().isTermination()) {
				break;
			}
			try {
				innerOperate(columnSetMetadata, rowIndex++, row);
			} catch (Throwable t) {
				if (!reportErrorAndRun(row, t)) {
					throw new OperationInterruptionException(t);
				}
			}
		}
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] row) {
		// A null or non-String value throws here, and the loop in innerOperate() catches it.
		String dataStream = (String) row[columnIndex];
		// With bytesSize 0, only an empty string takes this branch, and any other text goes to a
		// splitter.
		if (dataStream.length() <= bytesSize) {
			// 不需要分段的，直接输出
			writeOutText(columnSetMetadata, dataStream);
		} else {
			if (!this.sizeOnly) {
				// 基于文本进行分段
				textSplit(columnSetMetadata, dataStream);
			} else {
				blockSplit(columnSetMetadata, dataStream);
			}
		}
		// All output is written to dataOut inside the branches, so nothing is returned for the
		// row.
		return null;
	}

	protected void writeOutText(ColumnSetMetadata columnSetMetadata, String dataStream) {
		PlRowSet plRowSet = new GeneralPlRowSet("dataOut", createOutputColumnSetMetadata(columnSetMetadata));
		plRowSet.getRows().add(new Object[] {dataStream});// 只有一个，直接写到dataOut
		outputPort.write(plRowSet, inputPort.getWaterMark());
	}

	protected void textSplit(ColumnSetMetadata columnSetMetadata, String dataStream) {
		PlRowSet plRowSet = new GeneralPlRowSet("dataOut", createOutputColumnSetMetadata(columnSetMetadata));
		List<TextToken> textTokens = TextStructExtractor.extractParagraphs(dataStream);
		int bufferSize = 0;
		int index = 0;
		StringBuffer sb = new StringBuffer();
		for (TextToken textToken : textTokens) {
			// A limit of 0 or less emits each paragraph as its own piece.
			if (bytesSize <= 0) {
				plRowSet.getRows().add(new Object[] {textToken.getToken()});
				plRowSet = writeAndCreate(plRowSet, columnSetMetadata);
				continue;
			}
			// Counts token characters only, not the joining newlines, so a joined piece can exceed
			// bytesSize by its separators.
			bufferSize += textToken.getToken().length();
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(textToken.getToken());
			if (bufferSize <= bytesSize) {
				if (index == textTokens.size() - 1) {
					// 已经是最后一个了
					plRowSet.getRows().add(new Object[] {sb.toString()});
					plRowSet = writeAndCreate(plRowSet, columnSetMetadata);
					sb.setLength(0);
					bufferSize = 0;
				} else {
					// 还不是最后一个了
					int expectedSize = bufferSize + textTokens.get(index + 1).getToken().length();
					index++;
					if (expectedSize > bytesSize) {
						// 下一个会超过长度了
						plRowSet.getRows().add(new Object[] {sb.toString()});
						plRowSet = writeAndCreate(plRowSet, columnSetMetadata);
						sb.setLength(0);
						bufferSize = 0;
					}
				}
			} else {
				// 超过了，所以需要写出一个
				plRowSet.getRows().add(new Object[] {sb.toString()});
				plRowSet = writeAndCreate(plRowSet, columnSetMetadata);
				sb.setLength(0);
				bufferSize = 0;
				index++;
			}
		}
	}

	// Writes the current set and returns a fresh empty one for the next piece.
	protected PlRowSet writeAndCreate(PlRowSet plRowSet, ColumnSetMetadata columnSetMetadata) {
		outputPort.write(plRowSet, inputPort.getWaterMark());
		return new GeneralPlRowSet("dataOut", createOutputColumnSetMetadata(columnSetMetadata));
	}

	protected void blockSplit(ColumnSetMetadata columnSetMetadata, String dataStream) {
		PlRowSet plRowSet = new GeneralPlRowSet("dataOut", createOutputColumnSetMetadata(columnSetMetadata));
		if (bytesSize <= 0) { // 默认输出整个
			plRowSet.getRows().add(new Object[] {dataStream});
			outputPort.write(plRowSet, inputPort.getWaterMark());
		} else {
			int offset = 0;
			// Rounds up; e.g. length 25 and size 10 give 2 full blocks plus a remainder of 5, so 3
			// blocks.
			int blockCount = dataStream.length() / bytesSize;
			int remainder = dataStream.length() % bytesSize;
			if (remainder != 0) {
				blockCount++;
			}
			int len = bytesSize;
			for (int i = 0; i < blockCount; i++) {
				if (i == blockCount - 1) {
					// The last block takes whatever is left, 5 characters in that example, or a
					// full block when the length divides evenly.
					len = dataStream.length() - offset;
				}
				String data = dataStream.substring(offset, offset + len);
				plRowSet.getRows().add(new Object[] {data});
				plRowSet = writeAndCreate(plRowSet, columnSetMetadata);
				offset += len;
			}
		}
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		columnName = (String) parameters.getParameterValue("columnName");
		bytesSize = parameters.getParameterValueAsInt("bytesSize");
		sizeOnly = parameters.getParameterValueAsBoolean("sizeOnly");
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
		// The lookup runs only once, so later row sets with a different column order keep the
		// first index.
		if (this.columnIndex == -1) {
			this.columnIndex = columnSetMetadata.getColumnIndex(this.columnName);
		}
	}
}
