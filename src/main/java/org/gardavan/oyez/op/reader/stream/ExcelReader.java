/*
 * Reads one Excel sheet from an incoming stream and sends its rows downstream in batches.
 * presetAttributes stores the header flag, charset and the sheet selector from the parameters.
 * innerOperate opens the workbook, picks the sheet and hands it to sendData. sendData then calls
 * itself batch by batch, turning each row through formatData into a row set for the output port.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ExcelUtil;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpDefiner(name = "ExcelReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
	@Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class ExcelReader extends AbstractFileReader
{
	private static Logger logger = LoggerFactory.getLogger(ExcelReader.class);

	// Zero-based sheet index; used only when mode is false.
	protected int sheetNumber;
	protected String sheetName;
	// When true, the sheet's first row is treated as a header and skipped.
	protected boolean hasHead = true;
	// Decides both which sheet parameter is read in presetAttributes and whether the sheet is
	// looked up by name or by index.
	protected boolean mode = true; //true按名称 false按序号
	public ExcelReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);

	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		hasHead = parameters.getParameterValueAsBoolean("hasHead", true);
		this.charset = parameters.getParameterValue("charset", "utf-8");
		if (mode)
		{
			sheetName = parameters.getParameterValue("sheetName", "Sheet1");
		}
		else
		{
			this.sheetNumber = parameters.getParameterValueAsInt("sheetNumber",
					0);
		}

	}

	protected void buildFeatureStates()
	{
	}

	// Returns the total number of rows emitted for this stream. Any failure is wrapped in
	// OperationRuntimeException.
	protected int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry,
			ColumnSetMetadata columnSetMetadata)
	{
		int rowCount = 0;
		try
		{

			Workbook workbook = ExcelUtil.getWorkBook(inputStreamEntry.getStreamName(),
					inputStreamEntry.getInputStream());
			Sheet sheet = null;
			if (!mode)
			{
				sheet = workbook.getSheetAt(sheetNumber);
			}
			else
			{
				sheet = workbook.getSheet(sheetName);
			}
			// Reading starts at row 1 when a header is present, otherwise at row 0. The batch size
			// comes from the engine context.
			rowCount = sendData(sheet, (hasHead ? 1 : 0),
					getEngineContext().getRowBatchSize(), inputStreamEntry.getStreamName(),
					0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw new OperationRuntimeException(t);
		}
		finally
		{
			// The input stream is closed on both success and failure, and an IOException from
			// close is ignored.
			try
			{
				inputStreamEntry.getInputStream().close();
			}
			catch (IOException e)
			{
			}
		}

		return rowCount;
	}

	// Emits one batch and then recurses from the next start index. Each call returns its own count
	// plus the counts of the calls after it, so the rowCount argument is 0 in the recursive call.
	// With limit 1000 and 2500 physical rows after a header, and readFromSheet returning up to
	// limit rows: begin 1 reads 1000, begin 1001 reads 1000, begin 2001 reads the rest, and then
	// 2001+count is no longer below 2500.
	protected int sendData(Sheet sheet, int beginIndex, int limit,
			String streamName, int rowCount)
	{
		ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata();
		List<String[]> dataList = ExcelUtil.readFromSheet(sheet, limit,
				beginIndex);

		PlRowSet rowSet = createRowSet(columnSetMetadata);
		if (dataList.size() > 0)
		{
			for (String[] segs : dataList)
			{

				Object[] data = formatData(IOOperatorUtils.buildPartitionStreamName(
						streamName, sheet.getSheetName()), segs);
				if (data == null)
				{
					continue;
				}
				rowSet.addRow(data);

			}

			// With upstream nodes, the batch is written with the input port's watermark.
			if (getFrom().size() > 0)
				outputPort.write(rowSet, inputPort.getWaterMark());
			else
				outputPort.write(rowSet);
			rowCount += rowSet.getRowsCount();

		}
		if (dataList.size() > 0)
		{
			getEngineContext().log(alias, Level.INFO,
					String.format("读取excel%d条", dataList.size()), null);
		}

		// An empty batch still moves the start forward by limit, so sparse or blank stretches do
		// not repeat the same index forever.
		int count = dataList.size() > 0 ? dataList.size() : limit;
		if (beginIndex + count < sheet.getPhysicalNumberOfRows())
		{
			rowCount += sendData(sheet, beginIndex + count, limit, streamName, 0);
		}
		return rowCount;
	}

	// The result has one slot per column formatter, plus a last slot holding fileName when
	// nameAsData is set.
	protected Object[] formatData(String fileName, String[] data)
	{
		int len = columnDataFormaters.length;
		if (nameAsData)
			len++;
		Object[] objects = new Object[len];

		for (int i = 0; i < columnDataFormaters.length; i++)
		{
			// A short row stops filling at the first missing index. The remaining slots stay null.
			if (i >= data.length)
			{
				objects[i] = null;
				break;
			}

			try
			{
				objects[i] = columnDataFormaters[i].formatData(data);
			}
			catch (Exception e)
			{
				// A formatter that throws leaves its slot null, and the row is still emitted.
				logger.warn("Failed to format column "
						+ columnDataFormaters[i].getColumnMetadata().getName() + ": "
						+ Arrays.toString(data), e);
			}
		}
		if (nameAsData)
			objects[len - 1] = fileName;
		return objects;
	}

	protected String getEntityType(String entityName)
	{
		return SengeeOperatorConstants.ET_EXCEL;
	}

}
