/*
 * Base for Python-template generator operators that collect model settings into modelParamMap.
 * presetAttributes records the model name and a product count that defaults to 1.
 * getRunningParameters exposes that map, and readKvParams turns key/value table parameters into a
 * plain string map.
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

public abstract class AbstractPteGenerator
        extends AbstractPythonTemplateOperator {

    protected Map<String, Object> modelParamMap = new HashMap<String, Object>();

    public AbstractPteGenerator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));
        modelParamMap.put("productCount", parameters
                .getParameterValueAsInt("productCount", 1));
    }

    /**
     * Each table row supplies one entry from its "key" and "value" cells; if two rows share a key,
     * the later row overwrites the earlier one.
     */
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
     * Returns the live map rather than a copy, so changes made by a caller are seen by this
     * operator too.
     */
    public Map<String, Object> getRunningParameters() {
        return this.modelParamMap;
    }
}
