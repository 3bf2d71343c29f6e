/*
 * Pulls images out of each incoming stream and writes them all to one output row set. Each input
 * row holds a stream name in column 0 and an InputStream in column 1. Tika detects the content
 * type, and that picks the path. Image streams pass through as buffered bytes. PDFs are opened
 * with PDFBox, and each page's image XObjects are re-encoded as PNG. Any other type is parsed by
 * Tika's AutoDetectParser, whose embedded-document callback turns each embedded resource into a
 * row. All rows build up in one set that is written once, after every input row has been handled.
 */
package org.gardavan.oyez.op.processing.stream.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.tika.Tika;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.gardavan.util.io.InputStreamUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * streamIn is declared with option = false and streamOut with option = true.
 */
@OpDefiner(name = "ImageExtractor", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "", compoxes = {})
public class ImageExtractor extends BaseProcessOperator {

    public ImageExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent,
                          EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // The output always uses the standard data-stream layout, whatever the input metadata is;
        // the rows built by the helpers carry six values to match it.
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objects) {

        // The row-at-a-time path throws; work happens in the no-argument innerOperate, which
        // handles the whole input set in one pass.
        throw new UnsupportedOperationException("");
    }

    @Override
    protected void innerOperate() {

        // The whole input set is read in one call; output goes into outSet and is written only
        // after the loop ends.
        PlRowSet rowSet = inputPort.read();

        PlRowSet outSet = this.createRowSet(ColumnSetMetadataLibrary.createDataStreamMetadata());

        List<Object[]> objects = rowSet.getRows();
        for (Object[] data : objects) {
            // A null name becomes empty, so the names built for extracted parts still have a base
            // to join to.
            String streamName = (String) data[0];
            if (streamName == null) {
                streamName = "";
            }
            InputStream inputStream = (InputStream) data[1];
            try {
                // 建立tika解析实例
                Tika tika = new Tika();
                // The mark-supported wrapper lets detect peek at the first bytes, and each
                // branch's reset rewinds so the chosen path reads the stream from the start.
                inputStream = InputStreamUtils.getMarkSupportedStream(inputStream);
                // type is a MIME type such as "image/png" or "application/pdf"; the prefix and
                // suffix tests below choose the branch.
                String type = tika.detect(inputStream);
                if (type.startsWith("image")) {
                    // The stream is closed below, so the image goes on as its bytes.
                    inputStream.reset();
                    // Only column 1 is replaced, and the input row array itself is added, so the
                    // output row shares that array and keeps its other columns.
                    data[1] = new java.io.ByteArrayInputStream(InputStreamUtils.readInputStream(inputStream, -1));
                    outSet.addRow(data);
                } else {
                    // "application/pdf" ends with "pdf" and goes to PDFBox; continue moves to the
                    // next row, but finally still closes the stream.
                    if (type.endsWith("pdf")) {
                        inputStream.reset();
                        extractPdfImages(streamName, inputStream, outSet);
                        continue;
                    }

                    inputStream.reset();
                    // Anything else, for example an office document, goes to Tika's embedded
                    // extraction; an input with no embedded resources adds no row.
                    extractImages(streamName, inputStream, outSet);
                }

            } catch (Exception e) {
                // A failure on one row stops the whole batch, and the output port is never written
                // because the write follows the loop.
                throw new OperationRuntimeException(
                        String.format("Create stream '%s' failed!", data[0]), e);
            } finally {
                try {
                    // Errors on close are swallowed so they don't hide the result or the exception
                    // already thrown.
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        outputPort.write(outSet);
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

    // Each embedded resource Tika reports becomes one output row: partition name, the embedded
    // stream, its available() count, and three nulls. The stream is stored rather than parsed.
    // Exceptions are rethrown as an OperationRuntimeException.
    private void extractImages(String streamName, InputStream inputStream, PlRowSet outSet) {

        try {
            AutoDetectParser parser = new AutoDetectParser();
            PDFParserConfig pConfig = new PDFParserConfig();

            // Inline images must be extracted for Tika to hand them to the embedded-document
            // extractor; the unique-only flag stops a repeated image from giving repeated rows.
            pConfig.setExtractInlineImages(true);
            pConfig.setExtractUniqueInlineImagesOnly(true);
            pConfig.setOcrStrategy(PDFParserConfig.OCR_STRATEGY.AUTO);

            TesseractOCRConfig tConfig = new TesseractOCRConfig();
            // The OCR language is set through the context, which is how Tika's Tesseract parser
            // picks up its config.
            tConfig.setLanguage("chi_tra");

            // 在上下文设置pdf解析器
            ParseContext parseContext = new ParseContext();
            parseContext.set(PDFParserConfig.class, pConfig);
            parseContext.set(TesseractOCRConfig.class, tConfig);

            org.apache.tika.extractor.EmbeddedDocumentExtractor embeddedDocumentExtractor =
                    new org.apache.tika.extractor.EmbeddedDocumentExtractor() {
                        @Override
                        public boolean shouldParseEmbedded(Metadata metadata) {
                            // Returning true lets every embedded resource reach parseEmbedded,
                            // whatever its metadata.
                            return true;
                        }

                        @Override
                        public void parseEmbedded(InputStream inputStream,
                                                  ContentHandler contentHandler,
                                                  Metadata metadata,
                                                  boolean outputHtml) throws SAXException, IOException {

                            // The parser closes the embedded stream once this returns, so its bytes go on.
                            byte[] bytes = InputStreamUtils.readInputStream(inputStream, -1);
                            // The row name joins the input name with Tika's resourceName; the
                            // third value is the byte count read above.
                            outSet.addRow(new Object[]{IOOperatorUtils.buildPartitionStreamName(streamName, metadata.get("resourceName")),
                                    new java.io.ByteArrayInputStream(bytes), bytes.length, null, null, null});

                        }
                    };

            // Tika looks up the embedded-document extractor in the ParseContext, so without this
            // entry the callback above would never run.
            parseContext.set(org.apache.tika.extractor.EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
            // Registering the parser under Parser.class gives Tika a parser for nested content.
            parseContext.set(Parser.class, parser);

            // 解析器的xhtml输出
            Metadata metadata;
            // A limit of -1 turns off the handler's write limit, so long body text does not end
            // the parse before later embedded resources are reached.
            BodyContentHandler handler = new BodyContentHandler(-1);
            metadata = new Metadata();
            // Rows are added from inside the callback while this call runs.
            parser.parse(inputStream, handler, metadata, parseContext);
        } catch (Exception e) {
            throw new OperationRuntimeException(
                    String.format("Extract images from '%s' failed!", streamName), e);
        }

    }

    // Adds a row for each image XObject listed directly in a page's resources. Images nested
    // inside form XObjects are not visited. It always returns null; results go only into outSet.
    // An IOException is rethrown as an OperationRuntimeException.
    public Object[] extractPdfImages(String streamName, InputStream inputStream, PlRowSet outSet) {
        // try-with-resources closes the PDDocument after all pages are read; the caller closes the
        // input stream separately.
        try (PDDocument document = PDDocument.load(inputStream)) {
            PDPageTree pdPageTree = document.getPages();
            Iterator<PDPage> iterator = pdPageTree.iterator();
            while (iterator.hasNext()) {
                PDPage page = iterator.next();
                PDResources resources = page.getResources();
                // These names come from each page's resource dictionary.
                Iterator<COSName> cosNameIterator = resources.getXObjectNames().iterator();
                while (cosNameIterator.hasNext()) {
                    COSName cosName = cosNameIterator.next();
                    System.out.println(cosName.getName());
                    // XObjects that are not images, such as form XObjects, are passed over.
                    if (resources.isImageXObject(cosName)) {
                        PDImageXObject image = (PDImageXObject) resources.getXObject(cosName);
                        // The image is decoded and written as PNG bytes, as nothing keeps the
                        // document open.
                        java.io.ByteArrayOutputStream pngOut = new java.io.ByteArrayOutputStream();
                        // getImage decodes the XObject to a BufferedImage, so any source format
                        // (JPEG, CCITT and so on) comes out as PNG.
                        javax.imageio.ImageIO.write(image.getImage(), "png", pngOut);
                        byte[] bytes = pngOut.toByteArray();
                        // The name is the resource name plus ".png", for example "Im1.png"; a name
                        // used on more than one page gives a row for each page.
                        outSet.addRow(new Object[]{IOOperatorUtils.buildPartitionStreamName(streamName, cosName.getName() + ".png"),
                                new java.io.ByteArrayInputStream(bytes), bytes.length, null, null, null});
                    }
                }
            }
        } catch (IOException ex) {
            throw new OperationRuntimeException(
                    String.format("Extract images from '%s' failed!", streamName), ex);
        }
        return null;
    }
}
