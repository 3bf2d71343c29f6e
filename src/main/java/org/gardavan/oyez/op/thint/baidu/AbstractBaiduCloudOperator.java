/*
 * Base for web operators whose JSON responses report failure through an error_code field: such a
 * response becomes an OperationRuntimeException naming the uri and the error_msg text.
 */
package org.gardavan.oyez.op.thint.baidu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractWebOperator;
import org.gardavan.sengee.exception.OperationRuntimeException;

/**
 * 百度AI抽象算子
 */
public abstract class AbstractBaiduCloudOperator extends AbstractWebOperator {

    public AbstractBaiduCloudOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void isValidate(String uri, Object data) {
        // The data must be a JsonObject, or the cast throws ClassCastException.
        JsonObject jo = (JsonObject) data;
        JsonElement je = jo.get("error_code");
        // Only whether error_code is present matters, not its value; a response without it passes
        // silently.
        if (je != null) {
            je = jo.get("error_msg");
            throw new OperationRuntimeException(String.format(
                    "Request uri(%s) failed! Reason : %s", uri,
                    je.getAsString()));
        }
    }
}
