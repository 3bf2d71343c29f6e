/*
 * Converts an incoming Visio diagram stream into another format with the Aspose.Diagram library.
 * Initialization first runs the parent setup, then applies a license read from the classpath. For
 * each input entry, innerOperate picks a load code from the stream name's extension and a save
 * code from targetFormat. It loads the diagram, saves it into memory, and hands the bytes to
 * writeOut under a name made from the source base name and the target extension.
 */
package org.gardavan.oyez.op.input.convertor;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.License;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.util.OperatorUtils;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.PathUtils;

@OpDefiner(name = "VisioConvertor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "opCats", value = "input,convertor") }, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class VisioConvertor extends AbstractStreamConvertor {
    public VisioConvertor(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();
        loadLicense();
    }

    protected void loadLicense() {
        InputStream licIs = null;
        try {
            // The resource is opened here and closed in the finally block; any failure from
            // reading or applying it is only logged, so conversion still goes ahead.
            licIs = InputStreamUtils.readInputStreamFromResource("classpath:visio/license.xml", getClass().getClassLoader());
            License license = new License();
            license.setLicense(licIs);
        } catch (Exception e) {
            getEngineContext().log(id, Level.WARN, "Load license failed!", e);
        }finally {
            if (licIs != null) {
                // A failure to close the license stream is ignored, since the license has already
                // been applied or its failure logged.
                try {
                    licIs.close();
                } catch (IOException ioe) {
                    //nothing to do...
                }
            }
        }
    }

    protected int innerOperate(String operateName,
            InputStreamEntry inputStreamEntry,
            ColumnSetMetadata columnSetMetadata) {
        // Seven is the load code used when the stream has no name; in that case
        // convertedStreamName also stays empty.
        int streamFormat = 7;
        String streamName = inputStreamEntry.getStreamName();
        String convertedStreamName = "";
        if (!StringUtils.isEmpty(streamName)) {
            // Example: for "plan.VSD" with targetFormat "pdf", the extension lowercases to "vsd"
            // and gives load code 1. The output name is built from "plan.pdf", and the save code
            // is 8.
            String fname = PathUtils.getFileNameWithoutExtension(streamName);
            String ext = PathUtils.getFileNameExtension(streamName);
            streamFormat = mappingFileFormat(ext);
            convertedStreamName = OperatorUtils
                    .buildEngineFilePath(String.format("%s.%s", fname, targetFormat));
        }
        int saveFileFormat = mappingSaveFileFormat(targetFormat);
        try {
            Diagram dgrm = new Diagram(inputStreamEntry.getInputStream(),
                    streamFormat);
            // The whole converted document is buffered in memory, so its byte length, baos.size(),
            // can be passed to writeOut along with a fresh stream over the same bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dgrm.save(baos, saveFileFormat);
            writeOut(convertedStreamName, new ByteArrayInputStream(baos.toByteArray()), baos.size(),
                    inputStreamEntry, columnSetMetadata);
            // Each call that converts successfully reports one processed item.
            return 1;
        } catch (Exception e) {
            // Any exception from loading, saving or writeOut is wrapped here, so a failed
            // conversion never returns a count.
            throw new OperationRuntimeException("Read failed!", e);
        }
    }

    // Maps a source file extension to an Aspose.Diagram load format code
    protected int mappingFileFormat(String extName) {
        // A null or empty extension gets the same code as an unrecognized one.
        if (StringUtils.isEmpty(extName)) {
            return 7;
        }
        // Lowercasing makes the match case-insensitive, so "VSDX" and "vsdx" take the same branch.
        extName = extName.toLowerCase();
        switch(extName) {
        case "vsd":
            return 1;
        case "vsx":
            return 2;
        case "vss":
            return 3;
        case "vtx":
            return 4;
        case "vst":
            return 5;
        case "vdw":
            return 6;
        case "vstx":
            return 8;
        case "vssx":
            return 9;
        case "vsdm":
            return 10;
        case "vssm":
            return 11;
        case "vstm":
            return 12;
        default:
            return 7;
        }
    }

    // Maps a target extension to an Aspose.Diagram save format code
    protected int mappingSaveFileFormat(String extName) {
        // A null or empty target gets the same code as the default branch. Extensions with no case
        // here, such as "vsd" or "jpg", also fall through to 15.
        if (StringUtils.isEmpty(extName)) {
            return 15;
        }
        extName = extName.toLowerCase();
        switch(extName) {
        case "vsx":
            return 1;
        case "vtx":
            return 2;
        case "vstx":
            return 16;
        case "vssx":
            return 17;
        case "vsdm":
            return 18;
        case "vssm":
            return 19;
        case "vstm":
            return 20;
        case "tiff":
            return 3;
        case "png":
            return 4;
        case "bmp":
            return 5;
        case "emf":
            return 6;
        case "jpeg":
            return 7;
        case "pdf":
            return 8;
        case "xps":
            return 9;
        case "gif":
            return 10;
        case "html":
            return 11;
        case "svg":
            return 12;
        case "xaml":
            return 14;
        default:
            return 15;
        }
    }
}
