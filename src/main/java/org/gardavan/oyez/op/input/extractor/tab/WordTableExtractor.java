/*
 * Reads Word documents that arrive as streams, one per input row, and turns every table cell into
 * a flat record of table name, row index, column index and text. The format is detected from the
 * file's magic bytes: binary OLE2 files go through a paragraph walk of the HWPF range, and OOXML
 * files go through the XWPF body elements in document order. Merged cells are expanded so each
 * covered grid column gets its own record, and text from a vertically merged cell is remembered
 * per column so later continuation cells can repeat it. Each input row writes its own row set to
 * the output port, and the loop stops between files once the engine signals termination.
 */
package org.gardavan.oyez.op.input.extractor.tab;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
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
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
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
import org.gardavan.util.io.InputStreamUtils;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;

/**
 * The operator takes a required stream input, writes to an optional flat table output, and
 * declares no parameters.
 */
@OpDefiner(name = "WordTableExtractor", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/flatTable", option = true)}, parameters = "", compoxes = {})
public class WordTableExtractor extends BaseProcessOperator {
    public WordTableExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The output shape is always the library's flat table layout, whatever the input columns
        // are; buildData produces the rows written under it.
        return ColumnSetMetadataLibrary.createFlatTableMetadata();
    }

    @Override
    protected void innerOperate() {
        // The whole input row set is read at once; each row is expected to carry a file name at
        // position 0 and its content stream at position 1.
        PlRowSet rowSet = inputPort.read();
        int index = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (Object[] objects : rowSet.getRows()) {
            // Termination is checked before each row, so a cancelled run stops between files,
            // never partway through one.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(columnSetMetadata, index++, objects);
        }

    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        String name = (String) objects[0];
        Object object = objects[1];
        // A row whose stream is null produces no output set at all, not even an empty one.
        if (object != null) {
            // A new output set is created for each file, so each input row with a stream leads to
            // exactly one write on the output port.
            PlRowSet outSet = createRowSet(outputPort, createOutputColumnSetMetadata(columnSetMetadata));
            try {
                InputStream inputStream = (InputStream) objects[1];
                // The stream is read fully into memory so the same bytes can be probed for their
                // type and then parsed; each copy call gives its reader a stream positioned at
                // byte zero.
                byte[] bytes = InputStreamUtils.readInputStream(inputStream, -1);
                //文件类型自动判断
                if (FileMagic.valueOf(copy(bytes)) == FileMagic.OLE2) {
                    List<Object[]> objects1 = readDocFile(copy(bytes), outSet);
                    outSet.addRows(objects1);
                } else if (FileMagic.valueOf(copy(bytes)) == FileMagic.OOXML) {
                    List<Object[]> objects2 = readDocxFile(copy(bytes));
                    outSet.addRows(objects2);
                }
                // A file that is neither OLE2 nor OOXML falls through both branches and still
                // writes an empty set.
                outputPort.write(outSet);
            } catch (IOException ioException) {
                // Any IOException from reading or parsing becomes an unchecked exception whose
                // message names the operator alias and the file name.
                throw new RuntimeException(String.format("[%s] %s extract failed!", alias, name));
            }
        }
        // The result is null; innerOperate() ignores the return value.
        return null;
    }

    // These lifecycle hooks are empty because the operator reads no parameters and keeps no state
    // between runs.
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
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

    protected List<Object[]> readDocFile(InputStream inputStream, PlRowSet outSet) throws IOException {
        // Parses the binary document and hands its full range to handleParagraph, which builds the
        // records.
        HWPFDocument document = new HWPFDocument(inputStream);
        Range r = document.getRange();
        document.close();
        return handleParagraph(r);
    }

    // Walks the range paragraph by paragraph. Table paragraphs are consumed a whole row at a time,
    // so each table is handled once, starting from its first paragraph. Both maps are created once
    // per document, so a column's remembered text or span from one table stays visible to later
    // tables at the same column position.
    private List<Object[]> handleParagraph(Range r) {
        //记录按照逐列记录，数据跨行的信息
        Map<Integer, String> verticalMap = new HashMap<>();
        //记录数据跨列的信息，其中key表示：列的位置，value表示：单元格内部列的数量
        Map<Integer, Integer> horizonMap = new HashMap<>();
        List<Object[]> objects = new ArrayList<>();
        // tableIndex names tables in order as "table_0", "table_1" and so on, and k only moves
        // forward, so the loop ends once every paragraph has been passed.
        for (int k = 0, tableIndex = 0; k < r.numParagraphs(); ) {
            Paragraph p = r.getParagraph(k);
            //判断该单元段落是否在表格里
            if (p.isInTable()) {
                //得到整个表格对象
                Table table = r.getTable(p);
                //动态获取表格中每个单元格的列间距
                int[] tableCellEdges = WordUtil.buildTableCellEdgesArray(table);
                //遍历表格的行
                for (int i = 0; i < table.numRows(); i++) {
                    //计算表格的合并信息
                    int preColSpan = 0;
                    TableRow row = table.getRow(i);
                    //表格的行，列的下标
                    int columnIndex = 0;
                    //遍历该行的单元格
                    for (int j = 0; j < row.numCells(); j++) {
                        //标记该表单位置是否有合并信息
                        boolean horizonMerge = false;
                        TableCell td = row.getCell(j);
                        //当前结束边缘的索引位置
                        int currentEdgeIndex = WordUtil.calCurrentEdgeIndex(td, tableCellEdges);
                        //获得合并的单元格的总列数
                        int colSpan = WordUtil.getNumberColumnsSpanned(tableCellEdges, currentEdgeIndex, td) - preColSpan;
                        // The running value only moves when the difference is positive, so a cell
                        // whose value does not exceed it leaves preColSpan unchanged.
                        if (colSpan > 0) {
                            preColSpan = WordUtil.getNumberColumnsSpanned(tableCellEdges, currentEdgeIndex, td);
                        }
                        if (colSpan > 1) {
                            horizonMerge = true;
                            horizonMap.put(columnIndex, colSpan);
                        }
                        // A horizontally merged cell emits one record per covered column; empty
                        // cells fall back to each column's remembered text.
                        if (horizonMerge) {
                            List<Object[]> objects1 = handleDocTableCell(colSpan, td, columnIndex, verticalMap, tableIndex, i);
                            objects.addAll(objects1);
                            // If the cell is also vertically merged, every column it covers
                            // remembers its text so the continuation cells below can repeat it.
                            if (td.isVerticallyMerged()) {
                                for (int index = 0; index < colSpan; index++) {
                                    verticalMap.put(columnIndex + index, td.text());
                                }
                            }
                            columnIndex += colSpan;
                        } else if (td.isVerticallyMerged()) {
                            // The first cell of a vertical merge stores its span and text under
                            // its column so that continuation rows can rebuild it.
                            if (td.isFirstVerticallyMerged()) {
                                horizonMap.put(columnIndex, colSpan);
                                verticalMap.put(columnIndex, td.text());
                                Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, td.text());
                                objects.add(objects1);
                                columnIndex += 1;
                            } else {
                                // A continuation cell under a start with a stored span emits that
                                // many records and advances both columnIndex and preColSpan by the
                                // stored span, which keeps the next cell's difference aligned.
                                if (horizonMap.containsKey(columnIndex)) {
                                    List<Object[]> objects1 = handleVerticalCell(horizonMap, verticalMap, columnIndex, td, tableIndex, i);
                                    objects.addAll(objects1);
                                    preColSpan += horizonMap.get(columnIndex);
                                    columnIndex += horizonMap.get(columnIndex);
                                } else {
                                    // Otherwise the continuation cell repeats the remembered text,
                                    // or uses its own text when nothing is stored for this column.
                                    if (verticalMap.containsKey(columnIndex)) {
                                        Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, verticalMap.get(columnIndex));
                                        objects.add(objects1);
                                    } else {
                                        Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, td.text());
                                        objects.add(objects1);
                                    }
                                    preColSpan += 1;
                                    columnIndex += 1;
                                }
                            }
                        } else {
                            // An ordinary cell produces one record at the current column.
                            Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, td.text());
                            objects.add(objects1);
                            columnIndex += 1;
                        }
                    }
                    k += row.numParagraphs();//跳过该行各单元格段落及行结束标记
                }
                ++tableIndex;//表格顺序
            } else {
                k++;
            }
        }


        return objects;
    }

    // Emits colSpan records at consecutive columns starting at verticalIndex. When the cell text
    // is empty, each record takes that column's remembered text, which is null if none was stored.
    protected static List<Object[]> handleDocTableCell(int colSpan, TableCell td, int verticalIndex, Map<Integer, String> verticalMap, int tableIndex, int i) {
        List<Object[]> objects = new ArrayList<>();
        for (int index = 0; index < colSpan; index++) {
            {
                if (td.text().isEmpty()) {
                    Object[] objects1 = buildData("table_" + tableIndex, i, verticalIndex + index, verticalMap.get(verticalIndex + index));
                    objects.add(objects1);
                } else {
                    Object[] objects1 = buildData("table_" + tableIndex, i, verticalIndex + index, td.text());
                    objects.add(objects1);
                }
            }
        }
        return objects;
    }

    // Emits as many records as the span stored for columnIndex, each carrying columnIndex and the
    // remembered text when one exists, or the cell's own text otherwise.
    protected static List<Object[]> handleVerticalCell(Map<Integer, Integer> horizonMap, Map<Integer, String> verticalMap, int columnIndex,
                                                       TableCell td, int tableIndex, int i) {
        List<Object[]> objects = new ArrayList<>();
        for (int m = 0; m < horizonMap.get(columnIndex); m++) {
            if (verticalMap.containsKey(columnIndex)) {
                Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, verticalMap.get(columnIndex));
                objects.add(objects1);
            } else {
                Object[] objects1 = buildData("table_" + tableIndex, i, columnIndex, td.text());
                objects.add(objects1);
            }
        }
        return objects;
    }


    // Record layout: table name, row index as a boxed Integer, column index as a String, and cell
    // text. For example, ("table_0", 2, 3, "x") gives ["table_0", 2, "3", "x"].
    protected static Object[] buildData(String name, int horizon, int vertical, String values) {
        Object[] objects = new Object[4];
        objects[0] = name;
        objects[1] = horizon;
        objects[2] = String.valueOf(vertical);
        objects[3] = values;
        return objects;
    }

    protected List<Object[]> readDocxFile(InputStream inputStream) throws IOException {

        List<Object[]> objects = new ArrayList<>();
        // Only top-level body tables are visited; tableIndex counts tables alone, so it ignores
        // the paragraphs between them.
        XWPFDocument xdoc = new XWPFDocument(inputStream);
        Iterator<IBodyElement> bodyElementsIterator = xdoc.getBodyElementsIterator();
        //按照遍历document的方式去遍历表格，使其顺序与文档顺序一致
        int tableIndex = 0;
        while (bodyElementsIterator.hasNext()) {
            IBodyElement bodyElement = bodyElementsIterator.next();
            //判断读取到的文档类型
            if (bodyElement instanceof XWPFTable) {
                //解析表格方法
                XWPFTable xwpfTable = (XWPFTable) bodyElement;
                // Each table gets a fresh map, so in this format vertical merges never carry
                // across tables.
                Map<Integer, String> verticalMap = new HashMap<>();
                List<Object[]> objects1 = handleDocxTable(xwpfTable, verticalMap, tableIndex);
                objects.addAll(objects1);
                tableIndex++;
            }
        }
        xdoc.close();
        return objects;
    }

    // Expands one table into records row by row. gridSpan drives horizontal expansion and vMerge
    // drives vertical repetition through verticalMap, which is keyed by starting column.
    public static List<Object[]> handleDocxTable(XWPFTable table, Map<Integer, String> verticalMap, int tableIndex) {
        List<Object[]> objects = new ArrayList<>();
        int tableRowIndex = 0;
        //表格网格定义的列数，单元格跨列数不会超过该值
        int gridColumns = table.getCTTbl().getTblGrid() == null ? 0 : table.getCTTbl().getTblGrid().getGridColList().size();
        //遍历行row
        for (XWPFTableRow row : table.getRows()) {
            // rowIndex is the column position within the current row: it resets for each row and
            // advances by each cell's span.
            int rowIndex = 0;
            // maxSpan caps the gridSpan value. For example, with 4 grid columns, 2 cells and a
            // gridSpan of 5, the span is clipped to 4.
            BigInteger maxSpan = BigInteger.valueOf(Math.max(gridColumns, row.getTableCells().size()));
            //遍历单元格
            for (XWPFTableCell cell : row.getTableCells()) {
                BigInteger girdSpanBigInteger = BigInteger.valueOf(1);
                try {
                    //横向合并通过gridSpan实现，纵向合并通过vMerge实现；从CTTcPr中获取gridSpan得到单元格的跨列信息
                    CTDecimalNumber ctDecimalNumber = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr().getGridSpan() : null;
                    //记录是否存在横向合并
                    boolean horizonMerge = false;
                    // When gridSpan is set, this loop emits every record for the cell, and
                    // horizonMerge stops the vMerge branches below from emitting a second one.
                    if (ctDecimalNumber != null) {
                        horizonMerge = true;
                        //横向合并表格的列数
                        girdSpanBigInteger = ctDecimalNumber.getVal();
                        if (girdSpanBigInteger.compareTo(maxSpan) > 0) {
                            girdSpanBigInteger = maxSpan;
                        }
                        //填充合并的表格
                        for (int i = 0; i < girdSpanBigInteger.intValue(); i++) {
                            // An empty spanned cell emits records only if text is remembered at
                            // its starting column; every covered column then gets that same value.
                            // Otherwise it emits nothing.
                            if (cell.getText().isEmpty()) {
                                if (verticalMap.containsKey(rowIndex)) {
                                    Object[] objects1 = buildData("table_" + tableIndex, tableRowIndex, rowIndex + i, verticalMap.get(rowIndex));
                                    objects.add(objects1);
                                }
                            } else {
                                Object[] objects1 = buildData("table_" + tableIndex, tableRowIndex, rowIndex + i, cell.getText());
                                objects.add(objects1);
                            }
                        }
                    }
                    //纵向合并
                    CTVMerge ctvMerge = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr().getVMerge() : null;
                    // Non-empty vMerge text starts a merge and is stored under the starting
                    // column; empty vMerge text counts as a continuation and repeats the stored
                    // value, which is null if nothing was stored.
                    if (ctvMerge != null) {
                        if (cell.getText().isEmpty()) {
                            if (!horizonMerge) {
                                Object[] objects1 = buildData("table_" + tableIndex, tableRowIndex, rowIndex, verticalMap.get(rowIndex));
                                objects.add(objects1);
                            }
                        } else {
                            verticalMap.put(rowIndex, cell.getText());
                            if (!horizonMerge) {
                                Object[] objects1 = buildData("table_" + tableIndex, tableRowIndex, rowIndex, cell.getText());
                                objects.add(objects1);
                            }
                        }
                    } else {
                        if (!horizonMerge) {
                            Object[] objects1 = buildData("table_" + tableIndex, tableRowIndex, rowIndex, cell.getText());
                            objects.add(objects1);
                        }
                    }

                    //列索引递增
                    rowIndex += girdSpanBigInteger.intValue();
                } catch (Exception e) {
                    // A failure on one cell is printed and the cell is skipped; the advance sits
                    // inside the try, so the following cells keep the same column position.
                    e.printStackTrace();
                }

            }
            //行索引递增
            tableRowIndex++;
        }

        return objects;
    }

    protected InputStream copy(byte[] data) {
        // Each call wraps the same byte array in a new stream positioned at zero; the array itself
        // is shared, not duplicated.
        return new ByteArrayInputStream(data);
    }
}
