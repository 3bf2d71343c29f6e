/*
 * Turns incoming row sets into delimited text and passes it on as UTF-8 bytes, one toBytes call
 * per batch. A header of column names is written at most once per instance, and only when headers
 * are enabled and the target is a new file or append mode is off. Each row becomes one
 * newline-terminated line.
 */
package org.gardavan.oyez.op.writer.stream;

import java.nio.charset.StandardCharsets;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.StringTranslator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;

@OpDefiner(name = "CsvWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "bytesOut", flowDataType = "/dataBytes", option = false), parameters = "<parameters></parameters>", compoxes = {})
public class CsvWriter extends AbstractFileWriter
{
   // Kept as a string, so the delimiter may be longer than one character.
   private String separator;

   protected char bEnclosure;

   protected char eEnclosure;

   private boolean hasHead = true;

   // Set once the header has been emitted, so later batches on the same instance do not repeat it.
   private boolean filledHead = false;

   private ColumnSetMetadata writeOutColumnSetMetadata;

   public CsvWriter(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
         EngineContext engineContext)
   {
      super(flowNodeMetadata, parent, engineContext);
   }

   @Override
   protected void presetAttributes(GroupParameter groupParameter)
   {
      super.presetAttributes(groupParameter);
      separator = parameters
            .getParameterValue("separator");
      bEnclosure = parameters
            .getParameterValueAsChar("bEnclosure", '\0');
      eEnclosure = parameters
            .getParameterValueAsChar("eEnclosure", '\0');
      hasHead = parameters.getParameterValueAsBoolean("hasHead");
   }

   protected byte[] toBytes(PlRowSet plRowSet)
   {
      StringBuilder sbud = new StringBuilder();
      // Replaced on every batch, so getWriteOutColumnSetMetadata reports the columns of the most
      // recent rows written.
      writeOutColumnSetMetadata = plRowSet.getColumnSetMetadata();
      if (hasHead && !filledHead && (newFile || !appendMode))
      {
         writeHead(plRowSet.getColumnSetMetadata(), sbud);
         filledHead = true;
      }
      for (int i = 0; i < plRowSet.getRowsCount(); i++)
      {
         writeRow(plRowSet.getRow(i), sbud);
      }
      // The encoding is fixed to UTF-8 here; no charset setting is consulted.
      return sbud.toString().getBytes(StandardCharsets.UTF_8);
   }

   protected void writeHead(ColumnSetMetadata columnSetMetadata,
         StringBuilder sbud)
   {
      int i = 0;
      for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns())
      {
         // The post-increment places the separator before every name except the first.
         if (i++ > 0)
         {
            sbud.append(separator);
         }
         sbud.append(columnMetadata.getName());
      }
      sbud.append("\n");
   }

   protected void writeRow(Object[] row, StringBuilder sbud)
   {
      for (int i = 0; i < row.length; i++)
      {
         if (i > 0)
         {
            sbud.append(separator);
         }
         Object obj = row[i];
         // A null value emits nothing and leaves an empty field between separators; {1, null, 2}
         // with separator "," gives 1,,2.
         if (obj != null)
         {
            String v = DataTypeUtils.toString(obj, null);
            // Numbers and booleans are written bare; every other value is escaped for both
            // enclosure characters and then wrapped in them.
            if ((obj instanceof Number) || (obj instanceof Boolean))
            {
               sbud.append(v);
            }
            else
            {
               v = StringTranslator.escapeEncode(v, new char[] { bEnclosure,
                     eEnclosure });
               // '\0' means no enclosure, so with default settings text values are written without
               // quotes.
               if (bEnclosure != 0)
               {
                  sbud.append(bEnclosure);
               }
               sbud.append(v);
               if (eEnclosure != 0)
               {
                  sbud.append(eEnclosure);
               }
            }
         }
      }
      sbud.append("\n");
   }

   protected void buildFeatureStates()
   {

   }

   protected String getEntityType()
   {
      return SengeeOperatorConstants.ET_CSV;
   }

   // Null until the first toBytes call.
   protected ColumnSetMetadata getWriteOutColumnSetMetadata()
   {
      return writeOutColumnSetMetadata;
   }

}
