/*
 * Flow operator that pulls every embedded picture out of Word documents arriving as data-stream
 * rows. For each input row the bytes are read once, the format is chosen by file signature (OLE2
 * for .doc through HWPF, OOXML for .docx through XWPF), and each picture becomes one output row.
 * The rows of one document go out together as one row set carrying the input port's watermark;
 * documents yielding no pictures produce no output. Rows are processed in order and the loop stops
 * when the engine context signals termination.
 */
package org.gardavan.oyez.op.input.extractor.img;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.apache.log4j.Level;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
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
import org.gardavan.sengee.util.IOOperatorUtils;
import org.gardavan.util.io.InputStreamUtils;

/**
 * word文档图片抽取器
 */
@OpDefiner(
        name = "WordImageExtractor",
        type = "Reader",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream",
                        option = false)},
        outputPorts = {
                @Port(name = "streamOut", flowDataType = "/dataStream",
                        connectionLimit = 1, option = true)},
        parameters = "",
        compoxes = {}
)
public class WordImageExtractor extends BaseProcessOperator {

    public WordImageExtractor(FlowNodeMetadata operatorMetadata,
                              FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Output rows follow the data-stream layout, which readWordFile fills as name, content stream,
    // size and three fields copied from the input row.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (Object[] row : rowSet.getRows()) {
            if (this.getEngineContext().isTermination()) {
                return;
            }
            try {
                this.innerOperate(columnSetMetadata, i++, row);
            } catch (Throwable throwable) {
                if (!this.reportErrorAndRun(row, throwable)) {
                    throw new OperationInterruptionException(throwable);
                }
            }
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        //注意，读取文件可能失败，故而要做设计
        Object object = objects[1];
        // Rows with no content stream in slot 1 produce nothing.
        if (object == null) {
            return null;
        }
        // A fresh row set per document, so each write carries only that document's pictures.
        PlRowSet outSet = this.createRowSet(ColumnSetMetadataLibrary.createDataStreamMetadata());

        List<Object[]> images = this.readWordFile(objects);
        //读取图片
        if (images != null && images.size() > 0) {
            outSet.addRows(images);
            outputPort.write(outSet, inputPort.getWaterMark());
        }

        return null;
    }

    protected void presetAttributes(GroupParameter groupParameter) {
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }

    /**
     * 只有两种情况
     *
     * @param objects
     * @return
     */
    protected List<Object[]> readWordFile(Object[] objects) {
        List<Object[]> images = Lists.newArrayList();
        // Input layout relied on: slot 0 stream name, slot 1 content stream, slots 3 to 5 copied
        // unchanged into every picture row.
        String streamName = (String) objects[0];
        InputStream inputStream = (InputStream) objects[1];
        try {
            // Read fully into memory so the signature check and the parser can each get their own
            // stream over the same bytes.
            byte[] bytes = InputStreamUtils.readInputStream(inputStream, -1);
            //doc格式
            if (FileMagic.valueOf(copy(bytes)) == FileMagic.OLE2) {
                HWPFDocument document = new HWPFDocument(copy(bytes));
                //得到图片
                PicturesTable picturesTable = document.getPicturesTable();
                List<Picture> pictures = picturesTable.getAllPictures();
                for (int i = 0; i < pictures.size(); i++) {
                    Picture picture = pictures.get(i);
                    Object[] image = new Object[6];
                    // Picture rows are named from the document's stream name plus the picture's
                    // file name.
                    image[0] = IOOperatorUtils.buildPartitionStreamName(streamName, picture.suggestFullFileName());
                    image[1] = new ByteArrayInputStream(picture.getContent());
                    image[2] = new Long(picture.getSize());
                    image[3] = objects[3];
                    image[4] = objects[4];
                    image[5] = objects[5];
                    images.add(image);
                }

                document.close();
            } else if (FileMagic.valueOf(copy(bytes)) == FileMagic.OOXML) {
                //docx格式
                XWPFDocument document = new XWPFDocument(copy(bytes));
                //得到所有图片
                List<XWPFPictureData> pictures = document.getAllPictures();
                for (int i = 0; i < pictures.size(); i++) {
                    XWPFPictureData picture = pictures.get(i);
                    Object[] image = new Object[6];
                    image[0] = IOOperatorUtils.buildPartitionStreamName(streamName, picture.getFileName());
                    image[1] = new ByteArrayInputStream(picture.getData());
                    image[2] = new Long(picture.getData().length);
                    image[3] = objects[3];
                    image[4] = objects[4];
                    image[5] = objects[5];
                    images.add(image);
                }

                document.close();
            } else {
                // Not an IOException, so it leaves this method and reaches the per-row handler in
                // innerOperate.
                throw new RuntimeException(String.format("%s is not doc/docx", streamName));
            }
        } catch (IOException e) {
            // IO failures are only logged as warnings, and whatever pictures were collected before
            // the failure are still returned.
            getEngineContext().log(this.alias, Level.WARN,
                    String.format("%s extract failed", streamName), e);
        } finally {
            // The input stream is closed in every case, so the row's stream cannot be read again
            // after this call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //IGNORE
                }
            }
        }

        return images;
    }

    // Each call wraps the same array in a new stream at position 0, so FileMagic reading the
    // header does not shift where the parser starts.
    protected InputStream copy(byte[] bytes) {
        ByteArrayInputStream byteArrayInputStream;
        byteArrayInputStream = new ByteArrayInputStream(bytes);
        return byteArrayInputStream;
    }

}
