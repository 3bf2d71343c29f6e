/*
 * Splits the text of one input column into chapter-sized chunks and writes each chunk as an output
 * row holding the chosen pass-through columns plus a string "text" column. presetAttributes must
 * run first, since it fills the column names, size limits and the recognizer. On the first row
 * set, preBindColumnSetMetadata resolves column indexes and builds the output schema. Each row's
 * text is then cut into paragraphs, and the buffer is flushed when a heading follows body text or
 * when it grows past maxChapterSize.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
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
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.txtx.text.TextStructExtractor;

@OpDefiner(name = "ChaptersCommonSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = { @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "")
public class ChaptersCommonSplitter extends BaseProcessOperator implements
		OutputColumnSetMetadataCreator {
	public String columnName;

	// -1 means not yet bound; preBindColumnSetMetadata resolves it once and later row sets reuse
	// the index.
	public int columnNameIndex = -1;

	protected String[] columns;

	// Parallel to columns: the input index of each pass-through column.
	protected int[] columnIndexes;

	protected int maxTitleSize = 0;

	// Zero or below turns off splitting by size; presetAttributes defaults it to -1.
	protected int maxChapterSize = -1;

	protected ColumnSetMetadata outputColumnSetMetadata;

	protected ChapterRecognizer chapterRecognizer = null;

	public ChaptersCommonSplitter(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Column order must match writeOut: pass-through columns as configured, then "text" last.
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		ColumnSetMetadata outPutColumnSet = new GeneralColumnSetMetadata("/");
		for (String column : columns) {
			outPutColumnSet.addColumn(columnSetMetadata.getColumn(column));
		}
		ColumnMetadata columnMetadata = new GeneralColumnMetadata("text");
		columnMetadata.setType(DataTypeUtils.STRING_TYPE);
		outPutColumnSet.addColumn(columnMetadata);
		return outPutColumnSet;

	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = (PlRowSet) inputPort.read();
		int i = 0;
		ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
		preBindColumnSetMetadata(columnSetMetadata);

		for (Object[] row : rowSet.getRows()) {
			if (getEngineContext().isTermination())
				return;
			innerOperate(columnSetMetadata, i++, row);

		}
	}

	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i,
			Object[] objects) {
		String value = (String) objects[columnNameIndex];
		// Null or empty text still yields one row, so the row's other columns reach the output.
		if (StringUtils.isEmpty(value)) {
			writeOut(objects, value);
			return null;
		}
		List<TextToken> pargraphs = TextStructExtractor
				.extractParagraphs(value);
		innerOperate(objects, pargraphs);
		return null;
	}

	// A run of consecutive headings shares one chunk, because only the first heading of a run
	// flushes the buffer. Example with maxTitleSize 20: "1.1 Intro", a 30-character body
	// paragraph, "1.2 Next", "1.2.1 Sub" flushes before "1.1 Intro" and before "1.2 Next", leaving
	// both later headings together in the final chunk.
	protected void innerOperate(Object[] objects, List<TextToken> pargraphs) {
		Stack<ChapterPattern> chapterStack = new Stack<ChapterPattern>();
		boolean prevTokenChapter = false;
		StringBuilder sbud = new StringBuilder();
		for (TextToken textToken : pargraphs) {
			if (getEngineContext().isTermination())
				return;

			ChapterPattern chapterPattern = chapterRecognizer
					.extractChapterPattern(textToken.getToken());
			if (chapterPattern != null) {
				if (!prevTokenChapter) {
					writeOut(objects, sbud.toString());
					sbud = new StringBuilder();
				}

				sbud.append(textToken.getToken());
				prevTokenChapter = true;
			} else {
				prevTokenChapter = false;
				// The size check runs before appending, so a chunk can exceed maxChapterSize by
				// one paragraph and its newline.
				if (maxChapterSize > 0) {
					if (sbud.length() > maxChapterSize) {
						writeOut(objects, sbud.toString());
						sbud = new StringBuilder();
					}
				}
				sbud.append(textToken.getToken());
			}
			sbud.append("\n");
		}
		// Flushes whatever follows the last split point.
		writeOut(objects, sbud.toString());
	}

	protected void writeOut(Object[] objects, String text) {

		// One slot per pass-through column plus the trailing text slot.
		Object[] result = new Object[columnIndexes.length + 1];
		for (int j = 0; j < columnIndexes.length; j++) {
			result[j] = objects[columnIndexes[j]];
		}
		result[columnIndexes.length] = text;
		outputPort.writeWithRowBatch(this, result, inputPort.getWaterMark(),
				getEngineContext().getRowBatchSize());
	}

	@Override
	protected void buildFeatureStates() {

	}

	// maxTitleSize defaults to 20 and is handed to the recognizer, whose constructor rejects
	// values below 1. The "columnSet" table comes from parameters rather than groupParameter.
	protected void presetAttributes(GroupParameter groupParameter) {
		columnName = groupParameter.getParameterValue("columnName");
		TableParameter tableParameter = (TableParameter) parameters
				.getParameter("columnSet");
		List<RowParameter> rowParameters = tableParameter.getParameters();
		columns = new String[rowParameters.size()];
		columnIndexes = new int[rowParameters.size()];
		if (rowParameters.size() > 0) {
			int i = 0;
			for (RowParameter rowParameter : rowParameters) {
				columns[i] = (String) rowParameter.getParameterValue("columnName");
				i++;
			}
		}

		maxTitleSize = groupParameter.getParameterValueAsInt("maxTitleSize", 20);
		maxChapterSize = groupParameter.getParameterValueAsInt("chapterSize", -1);
		chapterRecognizer = new CommonChapterRecognizer(maxTitleSize);
	}

	public ColumnSetMetadata createColumnSetMetadata(String portName) {
		return new GeneralColumnSetMetadata(outputColumnSetMetadata);
	}

	@Override
	protected void operatorInitialize() {

	}

	@Override
	protected void operatorDestroy() {

	}

	protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		// Binding happens only while columnNameIndex is -1, so the first row set's schema is used
		// for every later one.
		if (columnNameIndex == -1) {
			columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
			if (columns != null) {
				columnIndexes = ProcessOperatorHelper.bindIndexes(
						columnSetMetadata, columns, null);
			}
			outputColumnSetMetadata = createOutputColumnSetMetadata(columnSetMetadata);
		}
	}
}
