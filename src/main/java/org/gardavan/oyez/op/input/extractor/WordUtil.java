/*
 * Flattens Word tables into comma-separated text, one output line per table row, for binary .doc
 * tables through HWPF and .docx tables through XWPF. Merged cells are expanded so each grid column
 * gets a value: a horizontally merged cell repeats its text once per spanned column, and a cell
 * continuing a vertical merge reuses the text remembered from the cell that started it. That
 * memory lives in caller-supplied maps keyed by column index (verticalMap for text, horizonMap for
 * spans), so the caller owns them and they carry over from row to row. For .doc tables, column
 * positions come from the sorted set of all cell X edges, which turns each cell's right edge into
 * a cumulative column count.
 */
package org.gardavan.oyez.op.input.extractor;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;

public class WordUtil {

    /**
     * 处理 doc 文件表格
     *
     * @param p
     * @param r
     * @param verticalMap
     * @param horizonMap
     * @return
     */
    public static String handleDocTable(Paragraph p, Range r, Map<Integer, String> verticalMap, Map<Integer, Integer> horizonMap) {
        StringBuilder sb = new StringBuilder();
        Table table = r.getTable(p);
        // Built once per table so every row measures spans against the same column grid.
        int[] tableCellEdges = buildTableCellEdgesArray(table);
        for (int j = 0; j < table.numRows(); j++) {
            // Running count of grid columns covered by the cells already handled in this row;
            // subtracting it from a cell's cumulative right-edge count gives that cell's own span.
            int preColSpan = 0;
            TableRow tableRow = table.getRow(j);
            //列索引
            int columnIndex = 0;
            for (int k = 0; k < tableRow.numCells(); k++) {

                // The separator goes before every cell except the first, so a row has no trailing
                // comma.
                if (k > 0) {
                    sb.append(",");
                }
                TableCell tableCell = tableRow.getCell(k);
                boolean horizonMerge = false;
                // Returns 0 for ordinary cells and for the first cell of a vertical merge; for a
                // continuation cell it returns the position of that cell's own right edge.
                int currentEdgeIndex = calCurrentEdgeIndex(tableCell, tableCellEdges);
                // Example: edges {0,100,200,300}, cell left 100 width 200: three edges lie below
                // 300, so the count is 3, and with preColSpan 1 the span is 2. For a continuation
                // cell the count starts at its own right edge and comes out 0, so colSpan is zero
                // or negative and the else branch handles it.
                int colSpan = getNumberColumnsSpanned(tableCellEdges, currentEdgeIndex, tableCell) - preColSpan;
                if (colSpan > 0) {
                    // Only a positive span moves the running total; continuation cells advance
                    // preColSpan themselves further down.
                    preColSpan = getNumberColumnsSpanned(tableCellEdges, currentEdgeIndex, tableCell);
                }
                if (colSpan > 1) {
                    horizonMerge = true;
                    // Recorded so a continuation cell at this column in a later row knows how many
                    // columns to fill.
                    horizonMap.put(columnIndex, colSpan);
                }

                if (horizonMerge) {
                    sb.append(handleDocTableCell(colSpan, new StringBuilder(), tableCell, columnIndex, verticalMap));

                    // A merged cell that also starts a vertical merge stores its text under every
                    // column it covers, ready for continuation rows.
                    if (tableCell.isVerticallyMerged()) {
                        for (int index = 0; index < colSpan; index++) {
                            verticalMap.put(columnIndex + index, tableCell.text());
                        }
                    }

                    columnIndex = columnIndex + colSpan;
                } else {

                    if (tableCell.isVerticallyMerged()) {
                        // The start of a vertical merge records its span and text for the rows
                        // below, then writes its own text as one column.
                        if (tableCell.isFirstVerticallyMerged()) {
                            horizonMap.put(columnIndex, colSpan);
                            verticalMap.put(columnIndex, tableCell.text());
                            sb.append(tableCell.text());
                            columnIndex++;
                        } else {
                            //同时是横向合并单元格
                            if (horizonMap.containsKey(columnIndex)) {
                                sb.append(handleVerticalCell(horizonMap, verticalMap, columnIndex, tableCell));
                                preColSpan = preColSpan + horizonMap.get(columnIndex);
                                columnIndex = columnIndex + horizonMap.get(columnIndex);
                            } else {
                                // Single-column continuation: remembered text from the merge start
                                // if any, otherwise the cell's own text.
                                if (verticalMap.containsKey(columnIndex)) {
                                    sb.append(verticalMap.get(columnIndex));

                                } else {
                                    sb.append(tableCell.text());
                                }
                                preColSpan++;
                                columnIndex++;
                            }
                        }

                    } else {
                        sb.append(tableCell.text());
                        columnIndex++;
                    }
                }

            }
            // Each table row becomes exactly one output line.
            sb.append("\n");
        }
        return sb.toString();
    }


    /**
     * 处理 doc 文件横向合并单元格,
     * 处理水平合并单元格
     *
     * @return
     */
    public static String handleDocTableCell(int colSpan,
                                            StringBuilder sb,
                                            TableCell tableCell,
                                            int verticalIndex,
                                            Map<Integer, String> verticalMap) {

        // Writes colSpan comma-separated copies; an empty cell takes each copy from verticalMap at
        // the matching column offset, e.g. verticalIndex 2 with colSpan 3 reads keys 2, 3 and 4.
        for (int index = 0; index < colSpan; index++) {

            if (index > 0) {
                sb.append(",");
            }
            if (tableCell.text().isEmpty()) {
                sb.append(verticalMap.get(verticalIndex + index));
            } else {
                sb.append(tableCell.text());
            }
        }
        return sb.toString();
    }

    /**
     * 同时是横向合并单元格
     *
     * @param horizonMap
     * @param verticalMap
     * @param columnIndex
     * @param tableCell
     */
    public static String handleVerticalCell(Map<Integer, Integer> horizonMap,
                                     Map<Integer, String> verticalMap,
                                     int columnIndex,
                                     TableCell tableCell) {
        StringBuilder sb = new StringBuilder();
        // The copy count comes from horizonMap, which the caller has checked contains columnIndex,
        // and every copy uses the text stored at the first column of the span, falling back to the
        // cell's own text.
        for (int m = 0; m < horizonMap.get(columnIndex); m++) {
            if (m > 0) {
                sb.append(",");
            }
            if (verticalMap.containsKey(columnIndex)) {
                sb.append(verticalMap.get(columnIndex));

            } else {
                sb.append(tableCell.text());
            }
        }
        return sb.toString();
    }

    /**
     * For this table parse the left and right X coordinates for each cell in each
     * row. These numbers are put in a set then converted to an array for
     * processing.
     *
     * @param table
     * @return array of X coordinates sorted in ascending order
     */
    public static int[] buildTableCellEdgesArray(Table table) {
        // The TreeSet drops edges shared by neighbouring cells and keeps them ascending, so an
        // edge's index equals the number of grid columns to its left.
        Set<Integer> s = new TreeSet<>();
        for (int r = 0; r < table.numRows(); r++) {
            TableRow tableRow = table.getRow(r);
            for (int c = 0; c < tableRow.numCells(); c++) {
                TableCell tableCell = tableRow.getCell(c);
                s.add(tableCell.getLeftEdge());
                s.add(tableCell.getLeftEdge() + tableCell.getWidth());
            }
        }

        // Unboxes the sorted edges into a primitive array for index-based scanning.
        Integer[] integers = s.toArray(new Integer[s.size()]);
        int[] tableLongEdges = new int[integers.length];
        for (int i = 0; i < integers.length; i++) {
            tableLongEdges[i] = integers[i];
        }

        return tableLongEdges;
    }

    /**
     * Determine how many columns this cell spans based on its left and right X
     * coordinates.
     *
     * @param tableCell
     * @return number of columns spanned by tableCell
     */
    public static int getNumberColumnsSpanned(int[] tableLongEdges, int currentEdgeIndex, TableCell tableCell) {
        int cellRightEdge;
        int nextEdgeIndex = currentEdgeIndex;
        int colSpan = 0;

        // This points at the right edge of this table cell
        cellRightEdge = tableCell.getLeftEdge() + tableCell.getWidth();

        // Figure out how many columns this cell spans
        while (tableLongEdges[nextEdgeIndex] < cellRightEdge) {
            colSpan++;
            nextEdgeIndex++;
        }
        return colSpan;
    }

    /**
     * 计算垂直单元格时当前边界索引
     */
    public static int calCurrentEdgeIndex(TableCell tableCell, int[] tableLongEdges) {
        int currentEdgeIndex = 0;
        //非首行垂直合并单元格
        if (tableCell.isVerticallyMerged() && !tableCell.isFirstVerticallyMerged()) {
            currentEdgeIndex +=
                    getNumberColumnsSpanned(tableLongEdges, currentEdgeIndex, tableCell);
        }

        return currentEdgeIndex;
    }


    /**
     * 处理 docx 文件表格
     *
     * @return
     */
    public static String handleDocxTable(XWPFTable table, Map<Integer, String> verticalMap) {
        StringBuilder sb = new StringBuilder();
        for (XWPFTableRow tableRow : table.getRows()) {
            // Advances by each cell's grid span, so it counts grid columns rather than cell
            // positions.
            int columnIndex = 0;
            for (XWPFTableCell cell : tableRow.getTableCells()) {
                if (columnIndex > 0) {
                    sb.append(",");
                }
                //横向合并标志
                BigInteger girdSpanBigInteger = BigInteger.valueOf(1);
                int gridSpan = girdSpanBigInteger.intValue();
                try {
                    // Guarded by isSetTcPr so a cell without properties reads as unmerged.
                    CTDecimalNumber decimalNumber = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr().getGridSpan() : null;
                    boolean horizonMerge = false;
                    if (decimalNumber != null) {
                        //横向合并
                        horizonMerge = true;
                        girdSpanBigInteger = decimalNumber.getVal();
                        // Example: 5 grid columns, columnIndex 3, gridSpan 4 gives min(4, 2) = 2
                        // copies.
                        gridSpan = limitGridSpan(table, columnIndex, girdSpanBigInteger);
                        for (int i = 0; i < gridSpan; i++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            // An empty merged cell takes the remembered text for its starting
                            // column, or writes nothing for that copy.
                            if (cell.getText().isEmpty()) {
                                if (verticalMap.containsKey(columnIndex)) {
                                    sb.append(verticalMap.get(columnIndex));
                                }
                            } else {
                                sb.append(cell.getText());
                            }
                        }
                    }
                    //垂直合并标志
                    CTVMerge ctvMerge = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr().getVMerge() : null;
                    // Any non-empty vMerge cell is treated as a merge start and its text stored
                    // for this column; empty ones are continuations and read it back. Horizontally
                    // merged cells were already written above, so for them this only updates the
                    // map.
                    if (ctvMerge != null) {
                        //垂直合并
                        if (cell.getText().isEmpty()) {
                            if (!horizonMerge) {
                                sb.append(verticalMap.get(columnIndex));
                            }
                        } else {
                            verticalMap.put(columnIndex, cell.getText());
                            if (!horizonMerge) {
                                sb.append(cell.getText());
                            }
                        }
                    } else {
                        if (!horizonMerge) {
                            sb.append(cell.getText());
                        }
                    }
                    columnIndex = columnIndex + gridSpan;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 横向合并列数不超过表格网格中剩余的列数
     */
    private static int limitGridSpan(XWPFTable table, int columnIndex, BigInteger span) {
        CTTblGrid grid = table.getCTTbl().getTblGrid();
        // With no grid, and never less than 1, the span can still reach one column.
        int gridColumns = grid == null ? 0 : grid.sizeOfGridColArray();
        BigInteger available = BigInteger.valueOf(Math.max(gridColumns - columnIndex, 1));
        return span.min(available).intValue();
    }

}
