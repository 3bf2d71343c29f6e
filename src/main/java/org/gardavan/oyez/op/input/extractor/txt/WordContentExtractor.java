/*
 * Pulls the text out of Word documents that arrive as streams in the input rows and emits it as
 * ordered text rows of stream name, ordinal and content. innerOperate walks the input rows and
 * stops early once the engine signals termination. For each stream it buffers the bytes, probes
 * the format header, and hands the bytes to the legacy binary reader (OLE2) or the OOXML reader.
 * Both readers number paragraphs or body elements from 1 and write each non-empty one as its own
 * row, or join them into a single row when paragraph mode is off. writeOut and flush share outSet
 * as a pending batch that is sent whenever it reaches the engine's row batch size and once more at
 * the end of each document.
 */
package org.gardavan.oyez.op.input.extractor.txt;

import com.google.common.base.CharMatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.gardavan.base.lang.IntWrapper;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.input.extractor.WordUtil;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.gardavan.util.io.InputStreamUtils;

/**
 * 抽取Word文档中的内容<br>
 * card:1->N <br>
 * type:oyez<br>
 * inputPorts:<br>
 * [0]streamIn:<br>
 * Field[0].valueType:String, order:0, name:流名称, partition, primariNay<br>
 * Field[1].valueType:InputStream, order:1, name:流句柄, nonPartition<br>
 * outputPorts:<br>
 * [0]dataOut:<br>
 * Field[0].valueType:String, order:0, name:流名称, partition, primariNay<br>
 * Field[1].valueType:String, order:1, name:序号, partition<br>
 * Field[2].valueType:String, order:2, name:内容, nonPartition<br>
 * parameters:<br>
 * [0]includeTable:抽取表格否，可选，布尔类型，默认假<br>
 * [1]paragraphMode:段级模式否，可选，布尔类型，默认真<br>
 * 
 */
@OpDefiner(name = "WordContentExtractor", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/orderedText", option = true) }, parameters = "", compoxes = {})
public class WordContentExtractor extends BaseProcessOperator {
	// When false, table content yields empty text, so tables are skipped but still consume
	// ordinals.
	protected boolean includeTable = false;

	// When false, a document's texts are joined with CRLF into one row instead of one row per
	// paragraph.
	protected boolean paragraphMode = true;
	// Pending output batch shared by writeOut and flush; null means nothing is waiting to be
	// written.
	protected PlRowSet outSet = null;

	public WordContentExtractor(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createOrderedTextMetadata();
	}

	// Termination is checked before each input row, so a document already being extracted is
	// finished and flushed, but later rows are left unread.
	protected void innerOperate() {
		PlRowSet rowSet = inputPort.read();
		int i = 0;
		ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
		for (Object[] row : rowSet.getRows()) {
			if (getEngineContext().isTermination()) {
				return;
			}
			innerOperate(columnSetMetadata, i++, row);
		}
	}

	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i,
			Object[] objects) {
		// Input rows carry the stream name in field 0 and the stream handle in field 1; a row with
		// a null stream produces no output.
		String streamName = (String) objects[0];
		InputStream inputStream = (InputStream) objects[1];
		if (inputStream != null) {
			createRowSet(outputPort,
					createOutputColumnSetMetadata(columnSetMetadata));
			List<String> ret = new ArrayList<>();
			try {
				// The whole stream is copied into memory because FileMagic.valueOf needs a stream
				// that supports mark and reset; the ByteArrayInputStream is reset after probing,
				// so the chosen reader starts again at byte 0.
				byte[] bytes = InputStreamUtils.readInputStream(inputStream,
						-1);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				FileMagic fileMagic = FileMagic.valueOf(bais);
				// Streams that are neither OLE2 nor OOXML emit no rows, and the flush that follows
				// finds outSet null and writes nothing.
				if (fileMagic == FileMagic.OLE2) {
					// 处理doc文档
					readDocFile(streamName, bais);
				} else if (fileMagic == FileMagic.OOXML) {
					// 处理docx文档
					readDocxFile(streamName, bais);
				}
				// Flushing after each stream sends the document's trailing partial batch before
				// the next input row is processed.
				flush();
			} catch (IOException e) {
				throw new RuntimeException(String.format(
						"[%s] %s extract failed!", alias, name), e);
			}
		}
		return null;
	}

	// With a batch size of 100, the 100th row sends the batch and starts a new set; 250 rows send
	// two batches here and leave 50 for flush.
	protected void writeOut(String ordinalName, int ordinal, String content) {
		if (outSet == null) {
			outSet = createRowSet(outputPort,
					createOutputColumnSetMetadata(null));
		}
		Object[] row = new Object[3];
		row[0] = ordinalName;
		row[1] = ordinal;
		row[2] = content;
		outSet.addRow(row);
		if (outSet.getRowsCount() >= getEngineContext().getRowBatchSize()) {
			outputPort.write(outSet, inputPort.getWaterMark());
			outSet = createRowSet(outputPort,
					createOutputColumnSetMetadata(null));
		}
	}

	protected void flush() {
		if (outSet != null) {
			outputPort.write(outSet, inputPort.getWaterMark());
			outSet = null;
		}
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		// Missing parameters fall back to tables off and paragraph mode on.
		includeTable = parameters.getParameterValueAsBoolean("includeTable",
				false);
		paragraphMode = parameters.getParameterValueAsBoolean("paragraphMode",
				true);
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

	/**
	 * 读取doc格式
	 * 
	 * @param streamName
	 *            文件编号
	 */
	protected void readDocFile(String streamName, InputStream inputStream)
			throws IOException {
		HWPFDocument document = new HWPFDocument(inputStream);
		Range r = document.getRange();
		try {
			handleParagraph(streamName, r);
		} finally {
			document.close();
		}
	}

	// rangeIndex also advances for empty text, so ordinals keep document positions: the paragraphs
	// "a", "  ", "b" become rows 1 and 3, because whitespace removal turns "  " into an empty
	// string. A whole table counts as one position.
	private void handleParagraph(String streamName, Range r) {
		int rangeIndex = 1;
		StringBuilder sbud = new StringBuilder();
		// There is no loop increment because each branch moves i itself, by one paragraph or past
		// a whole table.
		for (int i = 0; i < r.numParagraphs();) {
			Paragraph p = r.getParagraph(i);
			String text = "";
			// 解析表格
			if (p.isInTable() && includeTable) {
				Table table = r.getTable(p);
				IntWrapper intWrapper = new IntWrapper(i);
				text = extractTableText(table, intWrapper);
				// Moves i past the table: every paragraph of each row plus its row-end mark, so a
				// table of 2 rows with 3 one-paragraph cells each moves i on by 8.
				i = intWrapper.getValue();
			} else {
				// Paragraphs inside a table while includeTable is false keep empty text, so each
				// one uses up an ordinal without producing output.
				if (!p.isInTable()) {
					text = CharMatcher.whitespace().removeFrom(p.text());
				}
				i++;
			}

			if (text.isEmpty()) {
				rangeIndex++;
				continue;
			}
			if (paragraphMode) {
				writeOut(
						IOOperatorUtils.buildPartitionStreamName(streamName,
								rangeIndex), rangeIndex++, text);
			} else {
				sbud.append(text);
				sbud.append("\r\n");
			}
		}
		// In joined mode one row with ordinal 1 and the plain stream name is always written, with
		// empty content if every paragraph was empty.
		if (!paragraphMode) {
			writeOut(streamName, 1, sbud.toString());
		}
	}

	/**
	 * 处理表格
	 * 
	 * @param table
	 *            表格
	 * @param indexWrapper
	 *            i的引用变量的包装
	 */
	protected String extractTableText(Table table, IntWrapper indexWrapper) {
		// Builds the table text with commas between cells and a newline after each row.
		// verticalMap keeps, per column index, the text of a vertically merged cell so later rows
		// can repeat it. horizonMap keeps the span recorded at a column index.
		Map<Integer, String> verticalMap = new HashMap<>();
		Map<Integer, Integer> horizonMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		/* 抽取table中的单元格的横轴坐标 */
		int[] tableCellEdges = WordUtil.buildTableCellEdgesArray(table);
		for (int j = 0; j < table.numRows(); j++) {
			// Holds the last WordUtil.getNumberColumnsSpanned result that gave a positive
			// difference; subtracting it makes colSpan the part of that value added by this cell.
			int preColSpan = 0;
			TableRow tableRow = table.getRow(j);
			// Logical column position in the row: it advances by the span for merged cells and by
			// 1 otherwise, so the map keys line up across rows.
			int columnIndex = 0;
			for (int k = 0; k < tableRow.numCells(); k++) {
				if (k > 0) {
					sb.append(",");
				}
				TableCell tableCell = tableRow.getCell(k);
				boolean horizonMerge = false;
				// 获得该单元格在边界数组中的position
				int currentEdgeIndex = WordUtil.calCurrentEdgeIndex(tableCell,
						tableCellEdges);
				// 获得该单元格的列合并数
				int colSpan = WordUtil.getNumberColumnsSpanned(tableCellEdges,
						currentEdgeIndex, tableCell) - preColSpan;
				if (colSpan > 0) {
					preColSpan = WordUtil.getNumberColumnsSpanned(
							tableCellEdges, currentEdgeIndex, tableCell);
				}
				if (colSpan > 1) {
					horizonMerge = true;
					horizonMap.put(columnIndex, colSpan);
				}
				// 单元格有水平合并
				if (horizonMerge) {
					sb.append(WordUtil.handleDocTableCell(colSpan, sb,
							tableCell, columnIndex, verticalMap));
					// 垂直合并单元格值先存起来
					if (tableCell.isVerticallyMerged()) {
						// A merged block that spans several columns stores its text under every
						// column it covers, so a continuation cell at any of those columns finds
						// it.
						for (int index = 0; index < colSpan; index++) {
							verticalMap.put(columnIndex + index,
									tableCell.text());
						}
					}
					columnIndex += colSpan;
				}
				//单元格有垂直合并
				else if (tableCell.isVerticallyMerged()) {
					// 垂直开头的合并单元格，先记录,有水平合并找水平
					if (tableCell.isFirstVerticallyMerged()) {
						horizonMap.put(columnIndex, colSpan);
						verticalMap.put(columnIndex, tableCell.text());
						sb.append(tableCell.text());
						columnIndex++;
					} else {// 处理垂直合并的单元格
						// 有水平合并取水平值
						if (horizonMap.containsKey(columnIndex)) {
							// A continuation under a block that also spans columns takes its text
							// from WordUtil and skips every column the block covers.
							sb.append(WordUtil.handleVerticalCell(horizonMap,
									verticalMap, columnIndex, tableCell));
							preColSpan += horizonMap.get(columnIndex);
							columnIndex += horizonMap.get(columnIndex);
						}
						// 无水平合并取垂直值
						else {
							if (verticalMap.containsKey(columnIndex)) {
								sb.append(verticalMap.get(columnIndex));
							} else {
								sb.append(tableCell.text());
							}
							preColSpan += 1; // 开头合并单元格在之前的遍历已经添加preColSpan增量，这里要补回去
							columnIndex++;
						}
					}
				} else {
					sb.append(tableCell.text());
					columnIndex++;
				}
			}
			sb.append("\n");
			indexWrapper.setValue(indexWrapper.getValue() + tableRow.numParagraphs());
		}
		return sb.toString();
	}

	/**
	 * 读取docx格式
	 * 
	 * @param streamName
	 *            文件编号
	 */
	protected void readDocxFile(String streamName, InputStream inputStream)
			throws IOException {
		// Ordinals follow body-element positions, counting empty paragraphs and skipped tables, in
		// the same way as the legacy reader.
		int rangeIndex = 1;
		// 1) 使用POI提供的方法得到Word文档
		XWPFDocument document = new XWPFDocument(inputStream)
				.getXWPFDocument();
		StringBuilder sbud = new StringBuilder();
		try {
			Iterator<IBodyElement> elementsIterator = document
					.getBodyElementsIterator();
			while (elementsIterator.hasNext()) {
				IBodyElement bodyElement = elementsIterator.next();
				String text = "";
				if (bodyElement instanceof XWPFTable && includeTable) {
					XWPFTable table = (XWPFTable) bodyElement;
					// 存储垂直方向上合并单元格的值
					Map<Integer, String> verticalMap = new HashMap<>();
					// Each table gets a fresh verticalMap so that merged values do not carry over
					// between tables. Table text keeps its whitespace, while paragraph text has it
					// removed.
					text = WordUtil.handleDocxTable(table, verticalMap);
				} else if (bodyElement instanceof XWPFParagraph) {
					XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
					text = CharMatcher.whitespace().removeFrom(
							paragraph.getParagraphText());
				}
				if (text.isEmpty()) {
					rangeIndex++;
					continue;
				}
				if (paragraphMode) {
					writeOut(
							IOOperatorUtils.buildPartitionStreamName(
									streamName, rangeIndex), rangeIndex++, text);
				} else {
					sbud.append(text);
					sbud.append("\r\n");
				}
			}
			if (!paragraphMode) {
				writeOut(streamName, 1, sbud.toString());
			}
		} finally {
			// The document is created before the try block, so a parse failure throws without
			// reaching this close.
			document.close();
		}
	}
}
