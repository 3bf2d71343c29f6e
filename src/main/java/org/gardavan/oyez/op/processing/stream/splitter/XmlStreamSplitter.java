/*
 * Splits each incoming XML document into smaller XML documents, each holding up to a configured
 * number of elements matched by a path, and sends them as UTF-8 streams to the output port aliased
 * for that path. presetAttributes reads the columnSet table into paths, aliases and batch sizes.
 * innerOperate() reads one row set and, for each row, parses the stream in column 1 with a
 * SAXReader that has one LocalElementHandler per path. Each handler serialises matched elements
 * into a text buffer wrapped in an <XmlStream> root, emits the buffer when the batch is full and
 * flushes the remainder after parsing.
 */
package org.gardavan.oyez.op.processing.stream.splitter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

@SuppressWarnings("Duplicates")
@OpDefiner(name = "XmlStreamSplitter", //
        type = "Processing", //
        version = "1.0", //
        portrait = "", //
        computionFramework = "oyez", //
        inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, //
        outputPorts = {@Port(name = "streamOut", flowDataType = "/dataStream", extendable = true, option = true)}, //
        parameters = "", //
        compoxes = {})
public class XmlStreamSplitter extends BaseProcessOperator {
    // Index i pairs columns[i][0], the slash path given to SAXReader, with columns[i][1], the
    // alias of the port fed by that path, and with splitSizes[i].
    protected String[][] columns;
    protected int[] splitSizes;
    protected boolean bind = false;
    protected boolean finish = false;

    // Maps each alias to its output port; filled by bindOutPutPorts and read by
    // LocalElementHandler.write.
    protected Map<String, OyezOutputPort> outputPortMap = new HashMap<>();

    public XmlStreamSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one input port is accepted; it is cached in inputPort, which supplies both the
        // rows and the watermark for every output write.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        this.columns = new String[columnSetParameter.getParameters().size()][2];
        this.splitSizes = new int[columnSetParameter.getParameters().size()];

        int i = 0;
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            String path = rowParameter.getParameterValue("columnName");
            // Dotted names become absolute element paths, e.g. "catalog.book" becomes
            // "/catalog/book".
            this.columns[i][0] = "/" + path.replaceAll("\\.", "/");
            this.columns[i][1] = rowParameter.getParameterValue("alias");
            // With a size of 0 or less, count equals it only before the first match, so every
            // match goes into one document written at the flush.
            this.splitSizes[i] = rowParameter.getParameterValueAsInt("splitSize");
            i++;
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
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Output metadata is not derived from the input; each batch builds data-stream metadata in
        // LocalElementHandler.write.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void innerOperate() {
        // One row set is consumed per call; termination is checked before each row, so rows after
        // a stop request are left unprocessed.
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (int i = 0; i < rowSet.getRowsCount(); i++) {
            Object[] row = rowSet.getRow(i);
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                innerOperate(columnSetMetadata, i, row);
            } catch (Throwable t) {
                // reportErrorAndRun decides whether a failing row is skipped; when it returns
                // false the run is interrupted with the original cause.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] rowValues) {
        // Ports are looked up before parsing because handlers write batches while the document is
        // still being read.
        if (!bind) {
            bindOutPutPorts();
        }

        // Column 1 holds the XML source; the finally block below closes it after both success and
        // failure.
        InputStream inputStream = (InputStream) rowValues[1];
        try {
            SAXReader saxReader = new SAXReader();
            // external entities and DTDs are never fetched
            saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(inputStream);

            List<LocalElementHandler> handlers = new ArrayList<>();
            // Handlers are created anew for each input row, so counts, buffers and batch numbering
            // restart at zero for each document.
            for (int j = 0; j < this.columns.length; j++) {
                LocalElementHandler elementHandler = new LocalElementHandler(j, rowValues[3], rowValues[4], rowValues[5]);
                handlers.add(elementHandler);
                saxReader.addHandler(this.columns[j][0], elementHandler);
            }
            // read returns only after the whole document is parsed, and every full batch has been
            // sent by then; the flush that follows sends each handler's partial batch, and
            // handlers with nothing pending send nothing.
            saxReader.read(source);
            this.finish = true;
            //flush
            handlers.forEach(LocalElementHandler::write);
        } catch (Exception e) {
            // Any parse or write failure, including one thrown inside a handler, is rethrown with
            // a localized message naming this operator and reaches the error handling in
            // innerOperate().
            throw new OperationRuntimeException(OperatorsI18nMessageResource.format("00000012.msg", alias),
                    e);
        } finally {
            try {
                // A failure on close is dropped, so it cannot replace the parse outcome or an
                // exception already in flight.
                inputStream.close();
            } catch (IOException ignore) {
            }
            inputStream = null;
        }

        // Batches go straight to output ports, so no row is returned.
        return null;
    }

    protected boolean isReady() {
        return inputPort.isReady();
    }

    protected void bindOutPutPorts() {
        // Each configured alias maps to the output port with the same alias; an alias with no
        // matching port maps to null.
        for (int i = 0; i < this.columns.length; i++) {
            this.outputPortMap.put(this.columns[i][1], (OyezOutputPort) getPortByAlias(this.columns[i][1]));
        }
    }

    public FlowPort getPortByAlias(String name) {
        for (FlowPort flowPort : outputPorts) {
            if (flowPort.getAlias().equals(name)) {
                return flowPort;
            }
        }

        return null;
    }

    // Serialises the elements matching one configured path into one XML text per batch of
    // splitSizes[columnIndex] elements; count is the number of elements appended since the last
    // write, and sb holds the text being built.
    public class LocalElementHandler implements ElementHandler {
        public int count = 0;
        public int rowIndex = 0;
        public int columnIndex = -1;
        public StringBuilder sb = new StringBuilder();

        public final Object lastModifiedTime;
        public final Object owner;
        public final Object meta;

        public LocalElementHandler(int index, Object lastModifiedTime,
                                   Object owner, Object meta) {
            this.columnIndex = index;
            this.lastModifiedTime = lastModifiedTime;
            this.owner = owner;
            this.meta = meta;
        }

        /**
         * A full batch is sent only when another match opens or at the flush. Example with size 2
         * and matches E1, E2, E3: opening E3 sends "<XmlStream>\nE1\nE2\n</XmlStream>", and the
         * flush sends a second document holding only E3.
         */
        public void onStart(ElementPath elementPath) {
            //write
            if (count == splitSizes[columnIndex]) {
                write();
            }

            // At the first match of a batch the buffer restarts with the opening tag, so each
            // batch has one root around its matches.
            if (count == 0) {
                sb.delete(0, sb.length());
                sb.append("<XmlStream>")
                        .append("\n");
            }
        }

        public void onEnd(ElementPath elementPath) {
            // asXML is taken when the element closes, so the text holds its full content; a
            // newline follows each element.
            sb.append(elementPath.getCurrent().asXML());
            sb.append("\n");

            count++;
        }

        /**
         * Closes the root, then sends the text as one row: a partition name built from the path
         * and rowIndex, the stream, the element count, and the three values copied from the input
         * row.
         */
        public void write() {
            if (count > 0) {
                // The closing tag is added only here, so a document is well formed only once it is
                // written.
                sb.append("</XmlStream>");
                PlRowSet outSet = new GeneralPlRowSet(String.format("%s.%s",
                        alias, columns[columnIndex][1]),
                        ColumnSetMetadataLibrary.createDataStreamMetadata());
                Object[] out = new Object[6];
                out[0] = IOOperatorUtils.buildPartitionStreamName(
                        columns[columnIndex][0], rowIndex);
                rowIndex++;
                // The text is encoded as UTF-8 and handed on as a new in-memory stream; out[2] is
                // the number of elements it holds.
                out[1] = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                out[2] = count;
                out[3] = lastModifiedTime;
                out[4] = owner;
                out[5] = meta;
                outSet.addRow(out);

                // The port is found by this column's alias, and the row set carries the input
                // port's current watermark.
                outputPortMap.get(columns[columnIndex][1]).write(outSet,
                        inputPort.getWaterMark());
                // Both resets are needed: a count of 0 makes the next onStart reopen the root, and
                // emptying the buffer drops the text just sent.
                count = 0;
                sb.delete(0, sb.length());
            }
        }
    }
}
