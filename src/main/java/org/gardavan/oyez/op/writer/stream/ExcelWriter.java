/*
 * Turns a row set into the bytes of an Excel workbook for the bytes output port. toBytes records
 * the row set's column metadata, optionally puts a header row first, and calls changeToExcel.
 * changeToExcel picks the workbook format through isOldVersion, writes each row as typed cells and
 * serializes the workbook to memory.
 */
package org.gardavan.oyez.op.writer.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "ExcelWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "bytesOut", flowDataType = "/dataBytes", option = false)}, parameters = "<parameters></parameters>", compoxes = {})

public class ExcelWriter extends AbstractFileWriter {


    protected String sheetName;

    protected boolean hasHead = false;
    // Metadata of the last row set passed to toBytes, returned by getWriteOutColumnSetMetadata.
    private ColumnSetMetadata writeOutColumnSetMetadata;
    

    public ExcelWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // An empty name makes changeToExcel let the workbook choose the sheet's name.
        this.sheetName = parameters.getParameterValue("sheetName", "");
        this.hasHead = parameters.getParameterValueAsBoolean("hasHead");
    }

    protected byte[] toBytes(PlRowSet plRowSet) {
        this.writeOutColumnSetMetadata = plRowSet.getColumnSetMetadata();
        List<Object[]> rows = plRowSet.getRows();
        if (this.hasHead) {
            List<ColumnMetadata> columns = plRowSet.getColumnSetMetadata()
                    .getColumns();
            String[] header = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                header[i] = columns.get(i).getName();
            }
            // The header array is inserted at index 0 of the list returned by getRows.
            // changeToExcel then writes row 0 as plain strings.
            rows.add(0, header);
        }
        try {
            return changeToExcel(rows, plRowSet.getColumnSetMetadata());
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000017.msg", alias,
                            e));
        }
    }

    // Returns true (legacy .xls through HSSFWorkbook) only when there are no downstream nodes and
    // filePath does not end with ".xlsx". Otherwise it returns false and XSSFWorkbook is used.
    protected boolean isOldVersion() {
        if (getTo().size() > 0)
            return false;
        if (filePath.endsWith(".xlsx"))
            return false;
        return true;
    }

    protected void buildFeatureStates() {

    }

    protected String getEntityType() {
        return SengeeOperatorConstants.ET_EXCEL;
    }

    protected ColumnSetMetadata getWriteOutColumnSetMetadata() {
        return this.writeOutColumnSetMetadata;
    }

    private byte[] changeToExcel(List<Object[]> rows,
                                 ColumnSetMetadata columnSetMetadata) throws IOException {
        Sheet sheet = null;

        Workbook workbook;

        if (isOldVersion())
            workbook = new HSSFWorkbook();
        else
            workbook = new XSSFWorkbook();

        if (StringUtils.isNotEmpty(sheetName)) {
            sheet = workbook.createSheet(sheetName);
        } else
            sheet = workbook.createSheet();
        // Sheet rows map one-to-one to list indexes, so a header at index 0 becomes the sheet's
        // first row.
        for (int i = 0; i < rows.size(); i++) {
            Row row = sheet.createRow(i);
            Object[] rowData = rows.get(i);
            for (int j = 0; j < rowData.length; j++) {
                // Null values get no cell at all, leaving that position empty.
                if (rowData[j] == null)
                    continue;
                if (hasHead && i == 0)
                    row.createCell(j, CellType.STRING)
                            .setCellValue(String.valueOf(rowData[j]));
                else {
                    // The cell type follows the column at the same index j, so data arrays are
                    // expected to line up with the metadata columns.
                    DataType dataType = columnSetMetadata.getColumn(j).getType();
                    if (dataType.equals(DataTypeUtils.BOOLEAN_TYPE)) {
                        Cell cell = row.createCell(j, CellType.BOOLEAN);
                        // The unboxing cast requires the value to be a Boolean.
                        cell.setCellValue((boolean) rowData[j]);
                    } else if (dataType.equals(DataTypeUtils.FLOAT_TYPE) || dataType.equals(DataTypeUtils.DOUBLE_TYPE) ||
                            dataType.equals(DataTypeUtils.INTEGER_TYPE) || dataType.equals(DataTypeUtils.LONG_TYPE)
                            || dataType.equals(DataTypeUtils.BIGDECIMAL_TYPE)) {
                        // Each numeric type passes through its string form, so an Integer 42
                        // becomes "42", then BigDecimal 42, then the cell value 42.0. Values
                        // outside double precision are rounded.
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(rowData[j]));
                        row.createCell(j, CellType.NUMERIC)
                                .setCellValue(bigDecimal.doubleValue());
                    } else
                        row.createCell(j, CellType.STRING)
                                .setCellValue(String.valueOf(rowData[j]));
                }

            }
        }
        // The whole workbook is built in memory and returned as one byte array.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.write(os);
        os.close();
        return os.toByteArray();
    }

}
