/*
 * Splits each PDF arriving on the input data stream into smaller PDFs and emits every part as its
 * own output row. presetAttributes reads splitSize from the "splitSize" parameter. The no-argument
 * innerOperate walks the input rows and passes each one to the per-row innerOperate. That method
 * loads the PDF from column 1, splits it with PDFBox, and writes one single-row set per part. Each
 * output row keeps input columns 3 to 5, suffixes column 0 with a part index, and puts the part's
 * bytes and byte length in columns 1 and 2.
 */
package org.gardavan.oyez.op.processing.stream.splitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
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
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "PDFSplit2Page", portrait = "", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = false), outputPorts = @Port(name = "streamOut", flowDataType = "/dataStream", option = false ), parameters = "", compoxes = {})
public class PDFSplit2Page extends BaseProcessOperator {
	// Pages per output part; the default 1 yields one row per page.
	int splitSize = 1;
	public PDFSplit2Page(FlowNodeMetadata operatorMetadata, FlowNode parent,
                         EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void checkPorts() {
		super.checkPorts();
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		splitSize = groupParameter.getParameterValueAsInt("splitSize",1);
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
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = (PlRowSet) inputPort.read();
		ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
		preBindColumnSetMetadata(columnSetMetadata);
		int j = 0;
		for (Object[] objects : rowSet.getRows()) {
			// Checked before each row, so a termination leaves the remaining rows unread.
			if (getEngineContext().isTermination()) {
				return;
			}
			try {
				// j advances even when the row then fails.
				innerOperate(columnSetMetadata, j++, objects);
			} catch (Throwable e) {
				// A true result skips only the failed row, while false aborts the whole operation.
				if (reportErrorAndRun(objects, e)) {
					continue;
				} else {
					throw new OperationInterruptionException(e);
				}
			}
		}
	}

	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int j, Object[] objects) {
		PDDocument document = null;
		try {
			document = PDDocument.load((InputStream)objects[1]);
			Splitter splitter = new Splitter();
			// With splitSize 3, a 7-page document splits into parts of 3, 3 and 1 pages.
			splitter.setSplitAtPage(splitSize);
			List<PDDocument> pages = splitter.split(document);
			int page =0;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// every splitSize pages are written out as one row
			for (int i=0; i<pages.size(); i++) {
				PDDocument cpd = pages.get(i);
				cpd.save(bo);
				// The part's bytes are already in bo, so it can be closed at once.
				cpd.close();
				// Each split part holds up to splitSize pages: with splitSize 2, a row is written
				// for pages 1-2, 3-4, 5-6 and so on, plus any trailing pages.
				if(bo.size() >0){
					PlRowSet outrowSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
					Object[] outobjects = new Object[6];
					// With input name "a", the parts are named "a_0.pdf", "a_1.pdf" and so on, in
					// split order.
					outobjects[0] = objects[0]+"_"+(page++)+".pdf";
					outobjects[1] = new ByteArrayInputStream(bo.toByteArray());
					outobjects[2] = bo.size();
					outobjects[3] = objects[3];
					outobjects[4] = objects[4];
					outobjects[5] = objects[5];
					outrowSet.addRow(outobjects);
					outputPort.write(outrowSet,inputPort.getWaterMark());
					// A fresh buffer keeps bytes from one part out of the next.
					bo = new ByteArrayOutputStream();
				}
			}
			document.close();
			return null;
		} catch (IOException e) {
			// Rethrown unchecked so the row loop's Throwable handler receives it.
			throw new RuntimeException(e);
		} finally {
			// Also closes the document on paths that skip the close call above.
			org.apache.pdfbox.io.IOUtils.closeQuietly(document);
		}
	}

}
