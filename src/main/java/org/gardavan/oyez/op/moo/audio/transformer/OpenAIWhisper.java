/*
 * Configures and runs a Python speech-to-text script as a flow operator. presetAttributes reads
 * the operator parameters and copies them into modelParamMap, which the inherited template uses
 * alongside scriptFile. readData then takes the first row of the incoming row set. The same
 * audioColumnMode flag picks both which setting is filled in and what readData returns.
 */
package org.gardavan.oyez.op.moo.audio.transformer;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.extractor.audio.PythonTemplateSpeechToText;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;

@OpDefiner(name = "OpenAIWhisper", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "envDeps", value = "python"),
        @TagPair(name = "language", value = "python")}, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/d1RegionFeature", option = true)}, parameters = "<parameters/>", compoxes = {})
public class OpenAIWhisper extends PythonTemplateSpeechToText {
    protected String audioLang;
    protected String audioColumn;
    // Default only; presetAttributes always overwrites it from the "temperature" parameter, itself
    // defaulting to 0.0.
    protected double temperature = 0.0;

    public OpenAIWhisper(FlowNodeMetadata operatorMetadata,
                         FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Assigned after the parent constructor, so it replaces any script path the parent set.
        scriptFile = "classpath:openaiWhisperCmd.py";
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Only one of audioLang and audioColumn is assigned; the other keeps its prior value, so
        // on a fresh instance in column mode the "audioLang" entry is null.
        boolean toColumnMode = parameters.getParameterValueAsBoolean("audioColumnMode", false);
        if (!toColumnMode) {
            audioLang =parameters.getParameterValue("audioLang", null);
        } else {
            audioColumn = parameters.getParameterValue("audioLangColumn");
        }
        temperature = parameters.getParameterValueAsDouble("temperature", 0.0);
        modelParamMap.put("audioLang", audioLang);
        modelParamMap.put("temperature", temperature);
        modelParamMap.put("audioColumnMode", toColumnMode);
        if (toColumnMode) {
            modelParamMap.put("audioLangColumn", audioColumn);
        }
        // The model name is fixed and no parameter changes it.
        modelParamMap.put("modelName", "small");
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = readPlRowSetData(portName);
        // A missing row set yields null rather than an error.
        if (plRowSet == null) {
            return null;
        }
        // Row 0 is cast as a String name in column 0 and an InputStream in column 1, even in
        // column mode.
        Object[] row = plRowSet.getRow(0);
        String streamName = (String) row[0];
        InputStream inputStream = (InputStream) row[1];
        try {
            // Re-read with the same key and default as presetAttributes, so both methods agree on
            // the mode.
            boolean toColumnMode = parameters.getParameterValueAsBoolean("audioColumnMode", false);
            if (!toColumnMode) {
                return getAudioName(streamName, inputStream);
            } else {
                return plRowSet.getRowsAsMaps();
            }
        } catch (IOException e) {
            // row[0] is the stream name, so the message names the failing stream.
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}
