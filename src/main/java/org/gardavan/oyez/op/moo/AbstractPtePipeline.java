/*
 * Base for Python-template pipeline operators that gather pipeline settings into modelParamMap.
 * presetAttributes always records the model name and adds the optional settings: model, tokenizer,
 * feature extractor, image processor, framework, device and use_fast. getRunningParameters returns
 * that live map, and readKvParams converts key/value table rows into a string map where a repeated
 * key keeps the last row's value.
 */
package org.gardavan.oyez.op.moo;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractPythonTemplateOperator;

public abstract class AbstractPtePipeline
        extends AbstractPythonTemplateOperator {

    protected Map<String, Object> modelParamMap = new HashMap<String, Object>();

    public AbstractPtePipeline(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Optional pipeline settings are only passed on when they differ from their defaults.
    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));

        // An empty string serves as the "not set" marker, so a blank setting is left out of the
        // map entirely instead of being stored as "". The same variable is reused for each string
        // setting below.
        String value = parameters.getParameterValue("model",
                "");
        if (!value.isEmpty()) {
            modelParamMap.put("model", value);
        }

        value = parameters.getParameterValue("tokenizer", "");
        if (!value.isEmpty()) {
            modelParamMap.put("tokenizer", value);
        }

        value = parameters.getParameterValue(
                "feature_extractor", "");
        if (!value.isEmpty()) {
            modelParamMap.put("feature_extractor", value);
        }

        value = parameters.getParameterValue(
                "image_processor", "");
        if (!value.isEmpty()) {
            modelParamMap.put("image_processor", value);
        }

        value = parameters.getParameterValue("framework", "");
        if (!value.isEmpty()) {
            modelParamMap.put("framework", value);
        }

        // -1 is the "not set" marker here; for example, a device of 0 is stored as 0, while a
        // missing device adds no "device" key.
        int device = parameters.getParameterValueAsInt("device", -1);
        if (device != -1) {
            modelParamMap.put("device", device);
        }

        // use_fast defaults to true, so only an explicit false reaches the map, stored as a
        // Boolean.
        boolean useFast = parameters.getParameterValueAsBoolean("use_fast",
                true);
        if (!useFast) {
            modelParamMap.put("use_fast", useFast);
        }
    }

    protected Map<String, String> readKvParams(TableParameter tableParameter) {
        Map<String, String> kvParams = new HashMap<String, String>();
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            kvParams.put(rowParameter.getParameterValue("key"),
                    rowParameter
                            .getParameterValue("value"));
        }
        return kvParams;
    }

    /**
     * The map is returned by reference, so subclasses and callers share the same entries.
     */
    public Map<String, Object> getRunningParameters() {
        return this.modelParamMap;
    }
}
