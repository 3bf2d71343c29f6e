// Stand-in for the maker's ExcelUtil: only the members this project calls.
package org.gardavan.sengee.op.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Workbooks through Apache POI.
 */
public abstract class ExcelUtil {
    /**
     * Opens a workbook of either format (.xls or .xlsx, told by its content).
     */
    public static Workbook getWorkBook(String name, InputStream inputStream) throws IOException {
        return WorkbookFactory.create(inputStream);
    }

    /**
     * Up to limit rows from row index beginIndex on, each as the text of its cells (as Excel
     * shows them; a missing cell is null). A sheet that is null (not found) gives no rows.
     */
    public static List<String[]> readFromSheet(Sheet sheet, int limit, int beginIndex) {
        List<String[]> rows = new ArrayList<String[]>();
        if (sheet == null) {
            return rows;
        }
        DataFormatter formatter = new DataFormatter();
        int last = sheet.getLastRowNum();
        for (int i = beginIndex; i <= last && rows.size() < limit; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
            for (int j = 0; j < cells.length; j++) {
                Cell cell = row.getCell(j);
                cells[j] = cell == null ? null : formatter.formatCellValue(cell);
            }
            rows.add(cells);
        }
        return rows;
    }
}
