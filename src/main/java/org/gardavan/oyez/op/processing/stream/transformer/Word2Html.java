/*
 * Converts each incoming document stream to HTML with Tika's AutoDetectParser, whose SAX events
 * are serialized by a JAXP transformer. The no-argument innerOperate reads the whole input row set
 * and runs the per-row innerOperate on each row. It collects the results and writes one output row
 * set, tagged with the input watermark. The per-row innerOperate swaps column 1 (stream) and
 * column 2 (length) for the HTML bytes and copies columns 0, 3, 4 and 5. Per-row failures go to
 * reportErrorAndRun, which decides whether processing continues.
 */
package org.gardavan.oyez.op.processing.stream.transformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.xml.sax.SAXException;

/**
 * Declares one required data-stream input port and one required data-stream output port, with an
 * empty parameter set.
 */
@OpDefiner(name = "Word2Html", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = {@Port(name = "streamOut", flowDataType = "/dataStream", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class Word2Html extends BaseProcessOperator {

    public Word2Html(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }


    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The output layout is the fixed data-stream metadata, whatever input metadata is passed
        // in.
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int planIndex, Object[] objects) {
        // Rows need at least six elements; any element past index 5 stays null in the output.
        Object[] outputObjects = new Object[objects.length];
        try {
            byte[] xhtmlBytes = word2html((InputStream)objects[1]);
            outputObjects[0] = objects[0];
            outputObjects[1] = new ByteArrayInputStream(xhtmlBytes);
            // The length column is the HTML byte count, so a 1200-byte HTML result stores 1200.
            outputObjects[2] = xhtmlBytes.length;
            outputObjects[3] = objects[3];
            outputObjects[4] = objects[4];
            outputObjects[5] = objects[5];
        } catch (Exception e) {
            // Any failure in conversion or copying is rethrown with column 0 as the stream name in
            // the message.
            throw new OperationRuntimeException(
                    String.format("stream '%s' trans to xhtml failed!", objects[0]), e);
        }

        return outputObjects;
    }

    @Override
    protected void innerOperate() {
        PlRowSet inputRowSet = inputPort.read();
        ColumnSetMetadata inputMetadata = inputRowSet.getColumnSetMetadata();
        ColumnSetMetadata outputMetadata = createOutputColumnSetMetadata(inputMetadata);

        PlRowSet outputRowSet = createRowSet(outputMetadata);
        int i = 0;
        for (Object[] inputRow : inputRowSet.getRows()) {
            // Checked before each row; returning here skips the final write, so rows converted so
            // far are dropped.
            if(getEngineContext().isTermination()){
                return;
            }
            try {
                Object[] outputRow = innerOperate(inputMetadata, i, inputRow);
                outputRowSet.addRow(outputRow);
            } catch (Throwable e) {
                // Column 0 identifies the failed row; if reportErrorAndRun returns false, the
                // whole operation stops.
                if (!reportErrorAndRun((String) inputRow[0], e)) {
                    throw new OperationInterruptionException(e);
                }
            }
            ++i;
        }
        // Output is written once, after every row is processed.
        outputPort.write(outputRowSet, inputPort.getWaterMark());
    }

    @Override
    protected void operatorDestroy() {

    }

    // Consumes and always closes the given stream in the finally block, ignoring close errors, so
    // callers cannot reuse it.
    protected byte[] word2html(InputStream inputStream) {
        Parser parser = new AutoDetectParser();
        StringWriter sw = new StringWriter();

        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory
                .newInstance();
        try {
            TransformerHandler handler = factory.newTransformerHandler();
            // The html output method makes the serializer write HTML markup rather than XML;
            // indentation is turned on.
            handler.getTransformer().setOutputProperty(OutputKeys.METHOD, "html");
            handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            handler.setResult(new StreamResult(sw));

            Metadata metadata = new Metadata();
            // The parser detects the document format from the stream content; the metadata object
            // is filled but not read afterwards.
            parser.parse(inputStream, handler, metadata, new ParseContext());
            // The bytes use the platform default charset.
            return sw.toString().getBytes();
        } catch (TikaException | IOException | SAXException | TransformerConfigurationException e) {
            // Checked failures become unchecked here, and the per-row innerOperate wraps them
            // again with the stream name.
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }
    }
}
