/*
 * Configures a command-style OpenAI Python operator that runs a Whisper script and declares
 * time-series text output. The audio language is either a fixed parameter or read from a row
 * column, chosen by audioColumnMode. presetAttributes fills a shared paramMap once, and
 * getParamMap updates it per row in column mode, so presetAttributes must run first.
 */
package org.gardavan.oyez.op.processing.audio.transformer;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.openai.AbstractCommandOpenAIOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

/**
 * 调用python处理节点
 */
@OpDefiner(name = "OpenAIWhisper", type = "Processing", version = "1.0", portrait = "", //
		computionFramework = "oyez", tags = { //
				@TagPair(name = "envDeps", value = "python"), @TagPair(name = "language", value = "python") }, //
		inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, //
		outputPorts = @Port(name = "dataOut", flowDataType = "/streamBlock", option = true), //
		parameters = { "<parameters/>" }, //
		compoxes = {})
public class OpenAIWhisper extends AbstractCommandOpenAIOperator {
	protected String audioLang;
	protected String audioColumn;
	protected double temperature = 0d;

	protected Map<String, Object> paramMap = new HashMap<String, Object>();

	public OpenAIWhisper(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		this.scriptFile = "classpath:openaiWhisperCmd.py";
	}

	protected void presetAttributes(GroupParameter groupParameter) {
		// In column mode audioLang stays null until getParamMap reads it from each row; otherwise
		// audioColumn stays null and the fixed language applies to every row.
		boolean toColumnMode = parameters.getParameterValueAsBoolean("audioColumnMode", false);
		if (!toColumnMode) {
			audioLang = parameters.getParameterValue("audioLang", null);
		} else {
			audioColumn = parameters.getParameterValue("audioLangColumn");
		}
		temperature = parameters.getParameterValueAsDouble("temperature", 0d);

		// One map is kept for all rows; only audioLang changes after this.
		paramMap.put("audioLang", audioLang);
		paramMap.put("temperature", temperature);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createTimeSeriesTextMetadata();
	}

	// Returns the same map instance on every call, so an earlier result sees later updates. E.g.
	// column lang with rows en then fr: the second call sets audioLang to fr in the map both calls
	// returned.
	protected Map<String, Object> getParamMap(Map<String, Object> rowMap) {
		if (audioColumn != null) {
			paramMap.put("audioLang", rowMap.get(audioColumn));
		}
		return paramMap;
	}

}
