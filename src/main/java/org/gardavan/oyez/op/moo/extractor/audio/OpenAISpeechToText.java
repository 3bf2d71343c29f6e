/*
 * Transcribes speech from an incoming audio stream by running the classpath Python script
 * openaiAudioTrans.py through the web Python operator base. presetAttributes reads the prompt and
 * temperature, and getRunningParameters hands them to the script together with a fixed model
 * value. readData turns the first incoming row into a file path. That path is the stream name
 * itself when a file exists there, or else whatever store2Temp returns. Output rows use the D1
 * region feature column layout.
 */
package org.gardavan.oyez.op.moo.extractor.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebPythonOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "OpenAISpeechToText", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
    @TagPair(name =  "envDeps", value = "python"),
    @TagPair(name =  "language", value = "python")}, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, outputPorts = {
            @Port(name = "dataOut", flowDataType = "/d1RegionFeature", option = true)}, parameters = "<parameters/>", compoxes = {})
public class OpenAISpeechToText extends AbstractWebPythonOperator
{
    protected String prompt;
    // Holds 0.0 until presetAttributes reads the "temperature" parameter, whose own default is
    // also 0.0.
    protected double temperature = 0.0;

    public OpenAISpeechToText(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        // Set in the constructor so the script is fixed before any parameter is read.
        scriptFile = "classpath:openaiAudioTrans.py";
    }

    public Map<String, Object> getRunningParameters()
    {
        Map<String, Object> runningParameters = super.getRunningParameters();
        // The model value is fixed here; only prompt and temperature come from node parameters.
        runningParameters.put("model", "whisper-1 ");
        runningParameters.put("prompt", prompt);
        runningParameters.put("temperature", temperature);
        return runningParameters;
    }

    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);

        // A missing prompt becomes an empty string, so the map never gets a null prompt from here.
        prompt = parameters.getParameterValue("prompt", "");
        temperature = parameters.getParameterValueAsDouble("temperature", 0.0d);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return ColumnSetMetadataLibrary.createD1RegionFeatureMetadata();
    }

    @Override
    public Object readData(String portName)
    {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null row set from the base class is passed on as null.
        if (plRowSet == null) {
            return null;
        }
        // Only row 0 is used: column 0 must be the stream name String and column 1 the
        // InputStream.
        Object[] row = plRowSet.getRow(0);
        String streamName = (String) row[0];
        InputStream is = (InputStream) row[1];

        try {
            return getAudioName(streamName, is);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, and its message names the stream.
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", row[0]));
        }
    }

    protected String getAudioName(String streamName, InputStream is)
            throws IOException
    {
        // When a file exists at the stream name, the stream is closed, a close failure is ignored,
        // and the name is returned unchanged.
        File file = new File(streamName);
        if (file.exists()) {
            try {
                is.close();
            } catch (IOException e) {
            }
            return streamName;
        }

        // Otherwise the name and the still-open stream go to store2Temp, and its result is
        // returned.
        return store2Temp(streamName, is);
    }
}
