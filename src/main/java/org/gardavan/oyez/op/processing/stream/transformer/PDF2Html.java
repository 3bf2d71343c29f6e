/*
 * Converts each incoming stream row to HTML with Apache Tika. The no-argument innerOperate reads
 * the whole input row set and passes each row to the per-row innerOperate. It then writes all
 * converted rows with the input watermark. The per-row method calls pdf2html, which parses the
 * stream and serialises the resulting SAX events as indented UTF-8 HTML into an in-memory buffer.
 * This operator takes no parameters and its lifecycle hooks do nothing.
 */
package org.gardavan.oyez.op.processing.stream.transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.ExpandedTitleContentHandler;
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
import org.gardavan.util.io.PathUtils;
import org.xml.sax.SAXException;

/**
 * 通过Tika将PDF转换为HTML
 */
@OpDefiner(name = "PDF2Html", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {
	@Port(name = "streamOut", flowDataType = "/dataStream", option = false) }, parameters = "<parameters></parameters>", compoxes = {})

public class PDF2Html extends BaseProcessOperator {

	public PDF2Html(FlowNodeMetadata operatorDefiner, FlowNode parent, EngineContext engineContext) {
		super(operatorDefiner, parent, engineContext);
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
	protected void presetAttributes(GroupParameter parameters) {
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int streamIn, Object[] row) {
		// Expects at least six columns, with row[0] the stream name and row[1] an InputStream; a
		// shorter row or wrong types fail inside the try and are rethrown as
		// OperationRuntimeException naming row[0].
		Object[] objects = new Object[row.length];
		try {
			ByteArrayOutputStream outStream = pdf2html((InputStream)row[1]);
			String streamName = PathUtils.getFileNameWithoutExtension((String)row[0]);
			// The name PathUtils derives from row[0] gets ".html" appended.
			objects[0] = String.format("%s.html", streamName);
			objects[1] = new ByteArrayInputStream(outStream.toByteArray());
			// Column 2 becomes the byte count of the generated HTML, while columns 3 to 5 are
			// copied unchanged.
			objects[2] = outStream.size();
			objects[3] = row[3];
			objects[4] = row[4];
			objects[5] = row[5];
			return objects;
		} catch (Exception e) {
			throw new OperationRuntimeException(String.format("stream '%s' trans to xhtml failed!", row[0]), e);
		}
	}

	@Override
	protected void innerOperate() {
		PlRowSet inputSet = inputPort.read();
		int streamIn = 0;
		ColumnSetMetadata columnSetMetadata = inputSet.getColumnSetMetadata();
		PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
		for (Object[] row : inputSet.getRows()) {
			// Checked before every row; on termination the method returns without writing the rows
			// converted so far.
			if (getEngineContext().isTermination()) {
				return;
			}

			try {
				Object[] objects = innerOperate(columnSetMetadata, streamIn, row);
				outSet.addRow(objects);
			} catch (Throwable t) {
				// A failed row is reported and skipped when reportErrorAndRun returns true;
				// otherwise the whole operation is interrupted.
				if (!reportErrorAndRun((String)row[0], t)) {
					throw new OperationInterruptionException(t);
				}
			}

			// Incremented for skipped rows too, so streamIn always matches the row's position in
			// the input set.
			streamIn++;
		}

		outputPort.write(outSet, inputPort.getWaterMark());
	}

	protected ByteArrayOutputStream pdf2html(InputStream srcInputStream) throws IOException {
		AutoDetectParser autoDetectParser = new AutoDetectParser();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		SAXTransformerFactory factory = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
		TransformerHandler handler;
		try {
			handler = factory.newTransformerHandler();
		} catch (TransformerConfigurationException ex) {
			// Wrapping in IOException leaves callers only one checked exception type to handle.
			throw new IOException(ex);
		}
		handler.getTransformer().setOutputProperty(OutputKeys.METHOD, "html");
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		handler.setResult(new StreamResult(outStream));
		// Wrapping the handler makes the title element come out as an explicit start and end tag
		// rather than a self-closing one.
		ExpandedTitleContentHandler h = new ExpandedTitleContentHandler(handler);

		try {
			// AutoDetectParser picks the parser from the content itself, so any format Tika
			// recognises is converted, not only PDF; the source stream is not closed here.
			autoDetectParser.parse(srcInputStream, h, new Metadata());
		} catch (SAXException | TikaException ex) {
			throw new IOException(ex);
		}
		return outStream;
	}
}
