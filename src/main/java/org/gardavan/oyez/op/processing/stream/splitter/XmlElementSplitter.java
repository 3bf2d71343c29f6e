/*
 * Splits each incoming XML document into batches of dom4j elements and sends each batch to the
 * output port configured for the element's path. presetAttributes turns the columnSet table into
 * paths, port aliases and batch sizes. innerOperate() pulls one row set and, for each row, parses
 * the stream in column 1 with a SAXReader that has one LocalElementHandler per path. Each handler
 * gathers matched elements as they close, emits a batch once the configured size is reached and
 * flushes the rest after parsing. Columns 3 to 5 of the input row are copied into every batch.
 */
package org.gardavan.oyez.op.processing.stream.splitter;

import java.io.InputStream;
import java.io.StringReader;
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
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

@SuppressWarnings("Duplicates")
@OpDefiner(name = "XmlElementSplitter", //
        type = "Processing", //
        version = "1.0", //
        portrait = "", //
        computionFramework = "oyez", //
        inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, //
        outputPorts = {@Port(name = "objectOut", flowDataType = "/objectStream", extendable = true, option = true)}, //
        parameters = "", //
        compoxes = {})
public class XmlElementSplitter extends BaseProcessOperator {
    // For each configured row, [0] is the slash path given to SAXReader.addHandler and [1] is the
    // alias of the output port that receives its batches; indexes line up with splitSizes.
    protected String[][] columns;
    protected int[] splitSizes;
    protected boolean bind = false;
    protected boolean finish = false;

    // Maps each alias to its output port; filled by bindOutPutPorts and read by
    // LocalElementHandler.write.
    protected Map<String, OyezOutputPort> outputPortMap = new HashMap<>();

    public XmlElementSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one input port is accepted; it is cached in inputPort, which is used for reading
        // rows and for the watermark on output writes.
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
            // Dotted names become absolute element paths, e.g. "order.item" becomes "/order/item".
            this.columns[i][0] = "/" + path.replaceAll("\\.", "/");
            this.columns[i][1] = rowParameter.getParameterValue("alias");
            // With a size of 0 or less, count equals it only before the first match, so every
            // match lands in one batch that is written at the flush.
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
        // Output metadata is not derived from the input; each batch builds its own object-stream
        // metadata in LocalElementHandler.write.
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

        // Column 1 holds the XML stream; try-with-resources closes it whether parsing succeeds or
        // fails.
        InputStream inputStream = (InputStream) rowValues[1];
        try (inputStream) {
            SAXReader saxReader = new SAXReader();
            // external entities and DTDs are never fetched
            saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(inputStream);

            List<LocalElementHandler> handlers = new ArrayList<>();
            // Handlers are created anew for each input row, so counts, collected elements and
            // batch numbering restart at zero for each document.
            for (int j = 0; j < this.columns.length; j++) {
                LocalElementHandler elementHandler = new LocalElementHandler(j, rowValues[3], rowValues[4], rowValues[5]);
                saxReader.addHandler(this.columns[j][0], elementHandler);
                handlers.add(elementHandler);
            }
            // read returns only after the whole document is parsed, and every full batch has been
            // written by then; the flush that follows sends each handler's partial batch, and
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

    // Collects elements matching one configured path and emits them in batches of
    // splitSizes[columnIndex]; count is the number collected since the last write.
    public class LocalElementHandler implements ElementHandler {
        public int count = 0;
        public int rowIndex = 0;
        public int columnIndex = -1;
        List<Element> result;

        public final Object lastModifiedTime;
        public final Object owner;
        public final Object meta;

        public LocalElementHandler(int index, Object lastModifiedTime,
                                   Object owner, Object meta) {
            this.columnIndex = index;
            this.lastModifiedTime = lastModifiedTime;
            this.owner = owner;
            this.meta = meta;
            this.result = new ArrayList<>(splitSizes[index]);
        }

        /**
         * A full batch is written only when another match opens or at the flush. Example with size
         * 2 and five matches: opening the 3rd and the 5th writes batches 0 and 1 of two elements
         * each, and the flush writes batch 2 with one element.
         */
        public void onStart(ElementPath elementPath) {
            //write
            if (count == splitSizes[columnIndex]) {
                write();
            }

            // count is 0 only at the first match or right after a write, so the list is reset at
            // the start of each batch; write itself leaves it unchanged.
            if (count == 0) {
                result.clear();
            }
        }

        public void onEnd(ElementPath elementPath) {
            // The element is taken when it closes, so its content is complete.
            result.add(elementPath.getCurrent());
            count++;
        }

        /**
         * Sends the collected elements as one row: a partition name built from the path and
         * rowIndex, the elements as an array, their number, and the three values copied from the
         * input row.
         */
        public void write() {
            if (count > 0) {
                PlRowSet outSet = new GeneralPlRowSet(String.format("%s.%s",
                        alias, columns[columnIndex][1]),
                        ColumnSetMetadataLibrary.createObjectStreamMetadata());
                Object[] out = new Object[6];
                out[0] = IOOperatorUtils.buildPartitionStreamName(
                        columns[columnIndex][0], rowIndex);
                rowIndex++;
                // toArray returns a new array, so clearing result for the next batch leaves the
                // row already sent unchanged.
                out[1] = result.toArray();
                out[2] = result.size();
                out[3] = lastModifiedTime;
                out[4] = owner;
                out[5] = meta;
                outSet.addRow(out);

                // The port is found by this column's alias, and the row set carries the input
                // port's current watermark.
                outputPortMap.get(columns[columnIndex][1]).write(outSet,
                        inputPort.getWaterMark());
                // Resetting count lets the next onStart clear result and begin a new batch.
                count = 0;
            }
        }
    }
}
