/*
 * Sets up a speech-to-text operator that runs a Python script loaded from the classpath.
 * presetAttributes copies the language setting, sample rate and column-mode flag into
 * modelParamMap. readData reads the input port's row set as maps, swaps each raw audio stream for
 * the name returned by getAudioName, logs the rows as JSON and returns them.
 */
package org.gardavan.oyez.op.moo.extractor.audio;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "PaddleSpeech2Text", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python")
        },
        inputPorts = {
                @Port(option = true, name = "streamIn", flowDataType = "/dataStream")
        }, outputPorts = {
        @Port(option = true, name = "dataOut", flowDataType = "/d1RegionFeature")
}, parameters = "<parameters/>", compoxes = {})
public class PaddleSpeech2Text extends PythonTemplateSpeechToText {
	protected String audioLang;
	protected String audioColumn;
    
    public PaddleSpeech2Text(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        scriptFile = "classpath:paddleASRCmd.py";
    }
    
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
    	// With column mode off (the default), audioLang holds a fixed language; with it on, the
    	// same key holds the name of a per-row language column, so audioColumnMode is what tells
    	// the two apart.
    	boolean toColumnMode = parameters.getParameterValueAsBoolean("audioColumnMode", false);
    	if (!toColumnMode)
    	{
        	audioLang = parameters.getParameterValue("audioLang", null);
        	modelParamMap.put("audioLang", audioLang);
    	}
    	else
    	{
    		audioColumn = parameters.getParameterValue("audioLangColumn");
    		modelParamMap.put("audioLang", audioColumn);
    	}
    	
    	// Falls back to 16000 when no sampleRate parameter is set.
    	int sampleRate = parameters.getParameterValueAsInt("sampleRate", 16000);
        modelParamMap.put("sampleRate", sampleRate);
    	
        modelParamMap.put("audioColumnMode", toColumnMode);
    }
    
    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = readPlRowSetData(portName);
        if (plRowSet == null) {
            return null;
        }
        List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
        rows.forEach(row->{
        	try {
				// An IOException is rethrown unchecked, so forEach stops at the failing row and
				// rows before it are already modified.
				row.put("streamName", getAudioName((String) row.get("streamName"), (InputStream) row.get("dataStream")));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        	// Dropping the stream keeps it out of both the Gson log output and the returned rows.
        	row.remove("dataStream");
        });

        getEngineContext().log(this.alias, Level.INFO, new Gson().toJson(rows),
                (Throwable) null);
        return rows;
    }
    
    public PlRowSet readPlRowSetData(String portName) {
        FlowPort<PlRowSet> inputPort = getInputPortByName(portName);
        if (inputPort == null) {
            return null;
        }
        // Returns null only when the port is neither ready nor reports more data.
        if (!inputPort.isReady() && !hasMoreData(inputPort)) {
            return null;
        }
        return inputPort.read();
    }
}
