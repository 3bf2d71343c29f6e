/*
 * Reads a text stream as delimited records and emits them downstream as row sets, in batches sized
 * by the engine context. Settings loaded in presetAttributes control how lines are split and
 * decoded. innerOperate opens the stream and optionally skips a header line, then calls readData
 * until a batch comes back empty or short, writing each non-empty batch to the output port. Lines
 * that formatData rejects are logged and dropped, and the input stream is closed when reading
 * ends, whether or not it failed.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.StringSpliter;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.util.io.BigInputStreamReader;

@OpDefiner(name = "CsvReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false), parameters = "<parameters></parameters>", compoxes = {})
public class CsvReader extends AbstractFileReader
{
   // Field delimiter; a comma when the parameter is unset.
   protected char separator;

   // Opening and closing quote characters used when splitting; '\0', the default, stands for none.
   protected char bEnclosure;

   protected char eEnclosure;

   protected boolean hasHead = false;

   protected String charset;

   public CsvReader(FlowNodeMetadata operatorMetadata,
         FlowNode parent, EngineContext engineContext)
   {
      super(operatorMetadata, parent, engineContext);
   }

   @Override
   protected void presetAttributes(GroupParameter groupParameter)
   {
      super.presetAttributes(groupParameter);
      separator = parameters
            .getParameterValueAsChar("separator", ',');
      bEnclosure = parameters
            .getParameterValueAsChar("bEnclosure", '\0');
      eEnclosure = parameters
            .getParameterValueAsChar("eEnclosure", '\0');
      hasHead = parameters.getParameterValueAsBoolean(
            "hasHead", false);
      charset = parameters.getParameterValue(
            "charset", "utf-8");
   }

   protected int innerOperate(String fromOpId,
         InputStreamEntry inputStreamEntry, ColumnSetMetadata columnSetMetadata)
   {
      boolean lineMode = false;
      // A first output column named dataLine switches to line mode, where each whole line becomes
      // a single-field row with no splitting.
      if (columnSet.get(0).getName().equals("dataLine"))
      {
         lineMode = true;
      }
      // A charset recorded on the stream itself takes precedence over the configured one.
      String charset = (String) inputStreamEntry.getStreamMeta(
            SengeeOperatorConstants.STREAM_META_CHARSET,
            this.charset);
      BigInputStreamReader bigInputStreamReader = null;
      try
      {
         bigInputStreamReader = new BigInputStreamReader(
               inputStreamEntry.getInputStream(), charset);
         bigInputStreamReader.setBeginEnclosure(bEnclosure);
         bigInputStreamReader.setEndEnclosure(eEnclosure);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new OperationRuntimeException(String.format(
               "Create stream '%s' failed!", inputStreamEntry.getStreamName()),
               e);
      }
      try
      {
         if (hasHead)
         {
            // 跳过第一行
            bigInputStreamReader.readLine();
         }
         PlRowSet rowSet = null;
         int rowCount = 0;
         int batchSize = getEngineContext().getRowBatchSize();
         // readData returns fewer than batchSize rows only when the reader hit end of input, so a
         // short batch ends the loop without another read. With batchSize 100 and 250 valid lines,
         // batches of 100, 100 and 50 are written and 250 is returned. With exactly 200 lines, the
         // third call returns zero rows and nothing more is written.
         while (true)
         {
            rowSet = readData(inputStreamEntry.getStreamName(),
                  bigInputStreamReader, lineMode, batchSize);
            rowCount += rowSet.getRowsCount();
            if (rowSet.getRowsCount() == 0)
            {
               break;
            }
            else
            {
               if (rowSet.getRows().size() < batchSize)
               {
                  // When the node has upstream sources, the input port's watermark is written
                  // along with the batch.
                  if (getFrom().size() > 0)
                  {
                     outputPort.write(rowSet, inputPort.getWaterMark());
                  }
                  else
                  {
                     outputPort.write(rowSet);
                  }
                  break;
               }
               else
               {
                  if (getFrom().size() > 0)
                  {
                     outputPort.write(rowSet, inputPort.getWaterMark());
                  }
                  else
                  {
                     outputPort.write(rowSet);
                  }
               }
            }
         }
         return rowCount;
      }
      catch (Throwable t)
      {
         // Any failure, including I/O errors from reading, surfaces as an
         // OperationRuntimeException.
         throw new OperationRuntimeException(t);
      }
      finally
      {
         // The stream is closed on every exit path; an IOException from close is discarded.
         try
         {
            inputStreamEntry.getInputStream().close();
         }
         catch (IOException e)
         {

         }
      }
   }

   protected String getEntityType(String entityName)
   {
      return SengeeOperatorConstants.ET_CSV;
   }

   protected PlRowSet readData(String streamName,
         BigInputStreamReader bigInputStreamReader, boolean lineMode, int limit)
         throws IOException
   {
      // Each call builds a fresh row set from the current output metadata, so batches share no
      // rows.
      ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata();
      PlRowSet rowSet = createRowSet(columnSetMetadata);
      while (limit > 0)
      {
         String line = bigInputStreamReader.readLine();
         if (line == null)
         {
            break;
         }
         String[] ary = null;
         if (!lineMode)
         {
            // Splits on the separator while keeping text between the enclosure characters together
            // as one segment.
            Collection<String> segs = StringSpliter.purlyEnclosureSplit(line,
                  separator, bEnclosure, eEnclosure);
            ary = new String[segs.size()];
            ary = segs.toArray(ary);
         }
         else
         {
            ary = new String[] { line };
         }
         Object[] data = formatData(streamName, ary);
         // A null from formatData marks an unusable line: it is logged as a warning and does not
         // count against the limit, so a batch can consume more lines than it returns rows.
         if (data == null)
         {
            getEngineContext().log(
                  alias,
                  Level.WARN,
                  String.format("Invalid log: [%s]", line),
                  null);
         }
         else
         {
            --limit;
            rowSet.addRow(data);
         }
      }
      return rowSet;
   }
}
