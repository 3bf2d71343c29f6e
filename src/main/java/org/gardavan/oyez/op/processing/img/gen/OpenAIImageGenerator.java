/*
 * Turns text prompts from input rows into image files by running the Python script
 * openaiImageGen.py, then emits each generated file as a row on a data-stream output.
 * presetAttributes reads the parameters first: either a fixed file-name prefix or a per-row name
 * column, plus the prompt column, image count and size. createScriptContext builds the run-wide
 * script settings, and buildScriptContext writes each row's prompt and, in name-column mode, its
 * output path into the inherited scriptContext map. ImageGeneratorListener receives records naming
 * generated files and writes one stream row per file.
 */
package org.gardavan.oyez.op.processing.img.gen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.laint.LaintOperatorListener;
import org.gardavan.oyez.op.processing.openai.AbstractOpenAIOperator;
import org.gardavan.oyez.port.OyezOutputPortWrapper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "OpenAIImageGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "envDeps", value = "python"),
        @TagPair(name = "language", value = "python")}, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "<parameters/>", compoxes = {})
public class OpenAIImageGenerator extends AbstractOpenAIOperator {
    protected String contentColumn;
    // Image count passed to the script as "n"; presetAttributes replaces it with the "num"
    // parameter, default 1.
    protected int number = 1;
    protected String size;
    protected String nameColumn;
    protected String imageName;
    // Derived from the width part of size and reported as both width and height of every emitted
    // image.
    protected int sideLength = 0;

    public OpenAIImageGenerator(FlowNodeMetadata operatorMetadata,
                                FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Python script run by the superclass to call the image service.
        scriptFile = "classpath:openaiImageGen.py";
    }

    protected Map<String, Object> createScriptContext() {
        Map<String, Object> scriptContext = new HashMap<>();
        scriptContext.put("apiKey", authSettings.getAccessToken());
        if (httpProxy != null) {
            String proxy = String.format("http://%s:%d", httpProxy.getAddress(),
                    httpProxy.getPort());
            scriptContext.put("http_proxy", proxy);
            scriptContext.put("https_proxy", proxy);
        }
        scriptContext.put("n", number);
        scriptContext.put("size", size);
        // Set only in prefix mode; in name-column mode buildScriptContext supplies outPath per row
        // instead.
        if (imageName != null) {
            scriptContext.put("outPath", imageName);
        }
        return scriptContext;
    }

    protected Map<String, Object> buildScriptContext(Map<String, Object> row) {
        // The cast throws ClassCastException if the content column holds a non-string value.
        String content = (String) row.get(contentColumn);
        // The same map is updated in place for each row, so prompt and outPath hold only the
        // current row's values.
        scriptContext.put("prompt", content);
        if (nameColumn != null) {
            // For example, id "op7" and name value "cat" give "op7_cat".
            String fileName = String.format("%s_%s", getId(), row.get(nameColumn));
            // A name with a directory part, such as "a/b", makes getName return only "b", so the
            // row is rejected and the file cannot land outside the temp directory.
            if (!new File(fileName).getName().equals(fileName)) {
                throw new OperationRuntimeException(
                        "Invalid image name: " + row.get(nameColumn));
            }
            String imagePath = String.format("%s/%s",
                    getEngineContext().getTempPath(), fileName);
            scriptContext.put("outPath", imagePath);
        }
        return scriptContext;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // false means prefix mode, where every image shares one base path; true means each row
        // names its own file.
        boolean nameMode = parameters.getParameterValueAsBoolean("nameMode", false);
        if (!nameMode) {
            String v = parameters.getParameterValue("namePrefix", "");
            if (v.isEmpty()) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000002.msg", this.alias,
                                new Object[]{"namePrefix"}));
            }
            // For example, temp path "/tmp", id "op7" and prefix "img" give "/tmp/op7_img".
            imageName = String.format("%s/%s_%s",
                    getEngineContext().getTempPath(), getId(), v);
        } else {
            nameColumn = parameters.getParameterValue("nameColumn", "");
            if (nameColumn.isEmpty()) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000002.msg", this.alias,
                                new Object[]{"nameColumn"}));
            }
        }
        contentColumn = parameters.getParameterValue("contentColumn", "");
        if (contentColumn.isEmpty()) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000002.msg", this.alias,
                            new Object[]{"contentColumn"}));
        }
        number = parameters.getParameterValueAsInt("num", 1);
        size = parameters.getParameterValue("size", "256x256");
        // size has the form "WxH"; the width part is used as side length
        int inx = size.indexOf('x');
        // "512x512" gives inx 3 and side length 512; a size without 'x' makes substring throw, and
        // a non-numeric width throws NumberFormatException.
        sideLength = Integer.valueOf(size.substring(0, inx));
    }


    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The input metadata is ignored; output is always the generic data-stream layout.
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    protected void buildOperatorListener(ColumnSetMetadata inputColumnSetMetadata) {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<>();
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata(inputColumnSetMetadata);
        // The wrapper buffers written rows up to the engine's row batch size.
        OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper(
                outputPort, columnSetMetadata, getEngineContext().getRowBatchSize());
        portWrappers.add(portWrapper);
        operatorListener = new ImageGeneratorListener(portWrappers);
    }

    protected class ImageGeneratorListener extends LaintOperatorListener {

        public ImageGeneratorListener(Set<OyezOutputPortWrapper> outputPorts) {
            super(outputPorts);
        }

        public void onData(String portName, Map<String, Object> data) {
            // Looks up the port by the name the caller passes, so it must match a wrapper built in
            // buildOperatorListener.
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);
            // "streamName" carries the path of one generated image file.
            String streamName = (String) data.get("streamName");
            Object[] row = buildImageStream(streamName);
            oyezOutputPortWrapper.write(row);
        }

        protected Object[] buildImageStream(String streamName) {
            // Slots: 0 file name, 1 open stream, 2 byte length, 3 last-modified time, 4 left null,
            // 5 metadata map.
            Object[] row = new Object[6];
            try {
                File file = new File(streamName);
                row[0] = file.getName();
                // The stream is opened here and handed downstream in the row; nothing in this
                // class closes it.
                row[1] = new FileInputStream(file);
                row[2] = file.length();
                row[3] = file.lastModified();
                Map<String, Object> meta = new HashMap<>();
                // Type is fixed to png regardless of the file's actual content.
                meta.put(SengeeOperatorConstants.STREAM_META_TYPE, "png");
                meta.put(SengeeOperatorConstants.IMAGE_META_WIDTH, OpenAIImageGenerator.this.sideLength);
                meta.put(SengeeOperatorConstants.IMAGE_META_HEIGHT, OpenAIImageGenerator.this.sideLength);
                row[5] = meta;
            } catch (FileNotFoundException e) {
                // A missing file aborts processing instead of emitting a partial row.
                throw new OperationRuntimeException(e);
            }
            return row;
        }

        /**
         * Batch form of onData: each record in the list becomes one row, in list order.
         */
        public void onData(String portName, List<Map<String, Object>> dataList) {
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);
            for (Map<String, Object> data : dataList) {
                String streamName = (String) data.get("streamName");
                Object[] row = buildImageStream(streamName);
                oyezOutputPortWrapper.write(row);
            }
        }
    }
}
