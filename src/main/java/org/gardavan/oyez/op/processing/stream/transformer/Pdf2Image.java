/*
 * Renders each page of every incoming PDF stream to an image with PDFBox, so one input row becomes
 * one output row per rendered page. presetAttributes sets the page limit, resolution, colour type
 * and format before processing. The no-argument innerOperate reads the whole input set, calls
 * pages2Images for each row and writes all page rows with the input watermark. pages2Images loads
 * the document and renders pages in order. It hands each image to toPageStream, which encodes it
 * and builds the row.
 */
package org.gardavan.oyez.op.processing.stream.transformer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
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
import org.gardavan.sengee.op.processing.stream.transformer.Pdf2ImageDescriptor;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.bizo.UUIDUtils;

/**
 * 通过PDFBox将PDF的每一页渲染为图片
 */
@OpDefiner(name = "Pdf2Image", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
	@Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {
		@Port(name = "streamOut", flowDataType = "/dataStream", option = false) }, parameters = "<parameters></parameters>", compoxes = {})

public class Pdf2Image extends BaseProcessOperator {
	protected int maxPages = -1;
	protected int dpi = 300;
	protected ImageType imageType = ImageType.RGB;
	// Lowercased ImageIO format name, used both to encode each page and as the extension in its
	// stream name.
	protected String imageFormat = null;

	public Pdf2Image(FlowNodeMetadata operatorDefiner, FlowNode parent, EngineContext engineContext) {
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
		// Values come from this.parameters, not the argument; a missing maxPages becomes 0, which
		// pages2Images treats as no limit.
		maxPages = this.parameters.getParameterValueAsInt("maxPages", 0);
		dpi = this.parameters.getParameterValueAsInt("dpi", 300);
		String imageType = this.parameters.getParameterValue("imageType",
			Pdf2ImageDescriptor.ImageType.RGB.name());
		imageType = imageType.toLowerCase();
		this.imageType = toImageType(imageType);
		imageFormat = this.parameters.getParameterValue("imageFormat",
			Pdf2ImageDescriptor.ImageFormat.PNG.name());
		imageFormat = imageFormat.toLowerCase();
	}

	protected ImageType toImageType(String imageType) {
		if (Pdf2ImageDescriptor.ImageType.RGB.name().equalsIgnoreCase(imageType)) {
			return ImageType.RGB;
		}

		if (Pdf2ImageDescriptor.ImageType.BINARY.name().equalsIgnoreCase(imageType)) {
			return ImageType.BINARY;
		}

		if (Pdf2ImageDescriptor.ImageType.GRAY.name().equalsIgnoreCase(imageType)) {
			return ImageType.GRAY;
		}

		// Any value other than RGB, BINARY or GRAY selects ARGB.
		return ImageType.ARGB;
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int streamIn, Object[] row) {
		return new Object[] {};
	}

	@Override
	protected void innerOperate() {
		PlRowSet inputSet = inputPort.read();
		int streamIn = 0;
		ColumnSetMetadata columnSetMetadata = inputSet.getColumnSetMetadata();
		PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
		for (Object[] row : inputSet.getRows()) {
			if (getEngineContext().isTermination()) {
				return;
			}

			try {
				// All pages are collected before addRows, so a failure on any page adds no rows
				// for that document.
				List<Object[]> pageStreams = pages2Images(row);
				outSet.addRows(pageStreams);
			} catch (Throwable t) {
				// A failed document is skipped when reportErrorAndRun returns true; otherwise the
				// operation is interrupted.
				if (!reportErrorAndRun((String)row[0], t)) {
					throw new OperationInterruptionException(t);
				}
			}
		}

		outputPort.write(outSet, inputPort.getWaterMark());
	}

	protected List<Object[]> pages2Images(Object[] row) throws IOException {
		InputStream pdfInputStream = (InputStream)row[1];
		PDDocument doc = null;
		try {
			doc = PDDocument.load(pdfInputStream);

			int pages = doc.getNumberOfPages();

			// Caps the count only when maxPages is non-zero and smaller: a 10-page PDF with
			// maxPages 3 renders pages 0, 1 and 2.
			if (maxPages != 0 && this.maxPages < pages) {
				pages = this.maxPages;
			}
			// row[0] is the input stream name; when it is null a compressed UUID serves as the
			// name prefix.
			String uuid = (String)row[0];
			if (uuid == null) {
				uuid = UUIDUtils.compressedUUID();
			}
			PDFRenderer pdfRenderer = new PDFRenderer(doc);
			List<Object[]> objects = new LinkedList<>();
			for (int i = 0; i < pages; i++) {
				BufferedImage bim = pdfRenderer.renderImageWithDPI(i, dpi, imageType);
				// Page indexes are zero-based, so name doc with format png gives doc_page0.png,
				// doc_page1.png and so on.
				Object[] pageStream = toPageStream(row,
					String.format("%s_page%d.%s", uuid, i, imageFormat), bim);
				objects.add(pageStream);
			}
			return objects;
		} finally {
			if (doc != null) {
				try {
					// Close failures are ignored so they cannot replace the returned list or an
					// exception already leaving the try block.
					doc.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	protected Object[] toPageStream(Object[] row, String streamName, BufferedImage image) throws IOException {
		// The row keeps the input's length: column 0 holds the page name and column 1 a stream
		// over the encoded bytes. Columns from 2 on are copied unchanged.
		Object[] objects = new Object[row.length];
		objects[0] = streamName;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIOUtil.writeImage(image, imageFormat, baos);
		objects[1] = new ByteArrayInputStream(baos.toByteArray());
		for (int i = 2; i < row.length; i++) {
			objects[i] = row[i];
		}
		return objects;
	}

}
