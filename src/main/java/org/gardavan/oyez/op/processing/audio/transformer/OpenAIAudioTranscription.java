/*
 * Transcribes incoming audio streams by running a Python script through the OpenAI operator base
 * class. Each row's stream is written to a temp file, and that file's path is added to the script
 * context. Script results come back through a listener that turns them into output rows.
 * createScriptContext fills the shared settings (access token, optional proxy, model, prompt,
 * temperature), and buildScriptContext adds the per-row file path. presetAttributes must run
 * before the context is created so that prompt and temperature hold their parameter values.
 */
package org.gardavan.oyez.op.processing.audio.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.PathUtils;

@OpDefiner(name = "OpenAIAudioTranscription", type = "Processing", version = "1.0", portrait = "", //
        computionFramework = "oyez", tags = { //
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python") }, //
        inputPorts = {
                @Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, //
        outputPorts = @Port(name = "blockOut", flowDataType = "/streamBlock", option = true), //
        parameters = {
                "<parameters/>" }, //
        compoxes = {})
public class OpenAIAudioTranscription extends AbstractOpenAIOperator {
    protected String prompt;
    protected double temperature = 0d;

    public OpenAIAudioTranscription(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // The script location is fixed at construction, before any context is built.
        scriptFile = "classpath:openaiAudioTrans.py";
    }

    protected Map<String, Object> createScriptContext() {
        Map<String, Object> scriptContext = new HashMap<String, Object>();
        scriptContext.put("apiKey", authSettings.getAccessToken());
        if (httpProxy != null) {
            String proxy = String.format("http://%s:%d", httpProxy.getAddress(),
                    httpProxy.getPort());
            scriptContext.put("http_proxy", proxy);
            scriptContext.put("https_proxy", proxy);
        }
        scriptContext.put("model", "whisper-1 ");
        scriptContext.put("prompt", prompt);
        scriptContext.put("temperature", temperature);
        return scriptContext;
    }

    protected Map<String, Object> buildScriptContext(Map<String, Object> row) {
        // The temp file name joins the operator id and the file name taken from streamName, e.g.
        // temp path /tmp and id n1 give /tmp/n1_<name>, so streams from different operators stay
        // apart in a shared temp directory.
        String audioPath = String.format("%s/%s_%s",
                getEngineContext().getTempPath(), getId(),
                PathUtils.getFileName((String) row.get("streamName")));
        InputStream is = (InputStream) row.get("dataStream");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(audioPath);
            InputStreamUtils.copyStream(is, fos);
        } catch (Exception e) {
            throw new OperationRuntimeException(e);
        } finally {
            // Both streams are closed whatever the copy outcome, and close errors are ignored so
            // they don't replace an exception already thrown.
            try {
                is.close();
            } catch (IOException e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        // The path goes into the scriptContext field rather than a fresh map, so each row
        // overwrites the previous row's file entry.
        scriptContext.put("file", audioPath);
        return scriptContext;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // The empty prompt and temperature 0 are the defaults when the parameters are absent;
        // super runs first so base settings are in place.
        prompt = parameters.getParameterValue("prompt", "");
        temperature = parameters.getParameterValueAsDouble("temperature", 0d);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createBlockMetadata(false);
    }

    protected void buildOperatorListener(ColumnSetMetadata inputColumnSetMetadata) {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<OyezOutputPortWrapper>();
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata(
                inputColumnSetMetadata);
        OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper(outputPort,
                columnSetMetadata, getEngineContext().getRowBatchSize());
        portWrappers.add(portWrapper);
        // A single output port wrapper with block metadata and the engine's row batch size
        // receives every transcription row.
        operatorListener = new AudioTranscriptionListener(portWrappers);
    }

    protected class AudioTranscriptionListener extends LaintOperatorListener {

        public AudioTranscriptionListener(Set<OyezOutputPortWrapper> outputPorts) {
            super(outputPorts);
        }

        /**
         * Handles one result map from the script: finds the wrapper by port name and writes one
         * row built from streamName and text.
         */
        public void onData(String portName, Map<String, Object> data) {
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);

            String streamName = (String) data.get("streamName");
            String text = (String) data.get("text");
            Object[] row = buildDataBlock(streamName, text);
            oyezOutputPortWrapper.write(row);
        }

        protected Object[] buildDataBlock(String streamName, String text) {
            // Six slots, of which only file name, transcript and its character length are filled;
            // the rest stay null. E.g. streamName dir/a.wav and text "hi" give [a.wav, hi, 2,
            // null, null, null]. A null text throws at length().
            Object[] row = new Object[6];
            File file = new File(streamName);
            row[0] = file.getName();
            row[1] = text;
            row[2] = text.length();
            return row;
        }

        @SuppressWarnings("unchecked")
        public void onData(String portName, List<Map<String, Object>> dataList) {
            OyezOutputPortWrapper oyezOutputPortWrapper = (OyezOutputPortWrapper) outputPortMap.get(portName);
            for (Map<String, Object> data : dataList) {
                String streamName = (String) data.get("streamName");
                String text = (String) data.get("text");
                Object[] row = buildDataBlock(streamName, text);
                oyezOutputPortWrapper.write(row);
            }
        }
    }
}
