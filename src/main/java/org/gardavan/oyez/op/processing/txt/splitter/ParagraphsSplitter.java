/*
 * Splits one text column of each input row into paragraphs, sentences or regex-bounded blocks, and
 * emits one output row per piece. Each output row carries the configured pass-through columns plus
 * a string column named "text". presetAttributes reads the configuration first. innerOperate()
 * then reads the whole input row set, binds column positions once through
 * preBindColumnSetMetadata, and hands each row to the per-row innerOperate until the engine
 * signals termination. Pieces are sent through write, which batches them on the output port.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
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
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.txtx.text.TextStructExtractor;
import org.gardavan.txtx.text.TextStructExtractor.BoundaryExtractionMode;

@OpDefiner(name = "ParagraphsSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "")
public class ParagraphsSplitter extends BaseProcessOperator implements OutputColumnSetMetadataCreator {
	public String columnName;
	// -1 marks "not yet bound"; preBindColumnSetMetadata resolves the positions only while this is
	// -1, so binding happens once per instance.
	public int columnNameIndex = -1;
	
	// Expected to be "paragraph", "sentence" or "block"; any other value makes non-empty text
	// produce no output rows.
	protected String extractMode;
	protected boolean reservedPunctuation;
	
	protected String[] columns;
	// Positions in the input row of the names in columns; they are filled in during binding.
	protected int[] columnIndexes;
	
	protected boolean extractRuleMode;
	// Left null when the matching regex parameter is empty.
	protected Pair<String, BoundaryExtractionMode> startPair;
	protected Pair<String, BoundaryExtractionMode> endPair;

	// Ordered rules from the "extractRuleSet" table, filled only in block mode.
	protected List<Pair<String, BoundaryExtractionMode>> boundaryPatterns;
	protected Pair<String, BoundaryExtractionMode> endPattern;
	protected ColumnSetMetadata outputColumnSetMetadata;
	
	public ParagraphsSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		// Output layout is the configured columns in table order followed by a string "text"
		// column, e.g. columns {id, title} gives id, title, text.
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
		PlRowSet rowSet = inputPort.read();
		int rowNo = 0;
		ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
		// Must run before the loop, because the per-row step reads columnNameIndex and buildResult
		// reads columnIndexes.
		preBindColumnSetMetadata(columnSetMetadata);
		for (Object[] row : rowSet.getRows()) {
			// Termination is checked before each row; rows already written stay written.
			if (getEngineContext().isTermination()) {
				return;
			}
			innerOperate(columnSetMetadata, rowNo++, row);
		}
	}

	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowNo, Object[] row) {
		// The cast requires the bound column to hold a String or null.
		String value = (String) row[columnNameIndex];
		// empty text is passed on as a single row without splitting
		if(StringUtils.isEmpty(value)) {
			// Null and "" both reach here and are written at once as a one-row set, bypassing the
			// batching used by write.
			PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
			outSet.addRow(buildResult(row, value));
			outputPort.write(outSet, inputPort.getWaterMark());
			return null;
		}
		
		switch (extractMode) {
		case "paragraph":
			List<TextToken> tokens = TextStructExtractor.extractParagraphs(value);
			write(row, tokens);
			break;
		case "sentence":
			 tokens = TextStructExtractor
					.extractSentences(value, reservedPunctuation);
			write(row, tokens);
			break;
		case "block":
			tokens = TextStructExtractor
					.extractBlocks(value, startPair, endPair, boundaryPatterns,
							extractRuleMode);
			write(row, tokens);
			break;
		default:
			break;
		}
		return null;
	}

	
	protected Object[] buildResult(Object[] row, Object value) {
		// Pass-through values come first and the piece goes last, e.g. columnIndexes {2,0} with
		// row [a,b,c] gives [c,a,value].
		Object[] result = new Object[columnIndexes.length+1];
		for(int j = 0;j < columnIndexes.length;j ++) {
			result[j] = row[columnIndexes[j]];
		}
		result[columnIndexes.length] = value;
		return result;
	}
	
	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		columnName = groupParameter.getParameterValue("columnName");
		extractMode = groupParameter.getParameterValue("extractMode");
		// The block sub-configuration is read only in block mode.
		if(extractMode.equals("block")) {
			GroupParameter blockParameter = (GroupParameter) parameters
					.getParameter("blockConf");
			String startRegex = blockParameter.getParameterValue("startRegex", "");
			if(!startRegex.isEmpty()) {
				String blockType = blockParameter
						.getParameterValue("startBlockType");
				startPair = new Pair<String, BoundaryExtractionMode>(startRegex,
						BoundaryExtractionMode.valueOf(blockType));
			}
			String endRegex = blockParameter.getParameterValue("endRegex", "");
			if(!endRegex.isEmpty()) {
				String blockType = blockParameter
						.getParameterValue("endBlockType");
				endPair = new Pair<String, BoundaryExtractionMode>(endRegex,
						BoundaryExtractionMode.valueOf(blockType));
			}	
			
			// Passed as the last argument to extractBlocks together with the start, end and rule
			// patterns.
			extractRuleMode = blockParameter
					.getParameterValueAsBoolean("extractRuleMode");
			TableParameter tableParameter = (TableParameter) blockParameter
					.getParameter("extractRuleSet");
			List<RowParameter> rowParameters = tableParameter.getParameters();
			boundaryPatterns = new ArrayList<Pair<String, BoundaryExtractionMode>>(
					rowParameters.size());
			for (RowParameter rowParameter : rowParameters) {
				String regex = rowParameter.getParameterValue("regex");
				String blockType = rowParameter.getParameterValue("blockType");
				BoundaryExtractionMode extractionMode = BoundaryExtractionMode
						.valueOf(blockType);
				boundaryPatterns.add(new Pair<String, TextStructExtractor.BoundaryExtractionMode>(regex,
						extractionMode));
			}
		}
		
		reservedPunctuation = groupParameter
				.getParameterValueAsBoolean("reservedPunctuation");
		
		TableParameter tableParameter = (TableParameter) parameters
				.getParameter("columnSet");
		List<RowParameter> rowParameters = tableParameter.getParameters();
		// columnIndexes is only sized here; binding later replaces it with the resolved positions.
		columns = new String[rowParameters.size()];
		columnIndexes = new int[rowParameters.size()];
		// An empty table leaves zero-length arrays, so output rows hold only the text value.
		if (rowParameters.size() > 0) {
			int index = 0;
			for (RowParameter rowParameter : rowParameters) {
				columns[index] = rowParameter
						.getParameterValue("columnName");
				index++;
			}
		}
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
		if(columnNameIndex == -1) {
			columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
			if(columns != null) {
				// Only names listed in columns are resolved; columnName is resolved separately
				// above.
				columnIndexes = ProcessOperatorHelper.bindIndexes(columnSetMetadata, columns,
						null);
			}
			// Cached so createColumnSetMetadata can return it without the input schema.
			outputColumnSetMetadata = createOutputColumnSetMetadata(columnSetMetadata);
		}
	}
	
	protected void write(Object[] row, List<TextToken> tokens) {
		int index = 0;
		List<Object[]> rows = new ArrayList<Object[]>();
		for (TextToken textToken : tokens) {
			// Each token becomes one output row, written in batches of the engine's row batch
			// size; an empty token list writes nothing for that row.
			outputPort.writeWithRowBatch(this,
					buildResult(row, textToken.getToken()),
					inputPort.getWaterMark(),
					getEngineContext().getRowBatchSize());
		}
	}

	@Override
	public ColumnSetMetadata createColumnSetMetadata(String name) {
		// Built from the metadata cached at bind time, so this depends on preBindColumnSetMetadata
		// having run; the name argument is not used.
		return new GeneralColumnSetMetadata(outputColumnSetMetadata);
	}
}
