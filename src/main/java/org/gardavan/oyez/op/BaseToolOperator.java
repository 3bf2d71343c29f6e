/*
 * Checks, for tool-based process operators, whether the tool named by toolName can be found.
 * checkEnvironment runs "type <toolName>" through buildProcess, waits for it, and reads the
 * verdict from a listener that inspects each output line. Any failure while starting or waiting
 * yields false.
 */
package org.gardavan.oyez.op;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.util.io.OutputStreamMonitor;

public abstract class BaseToolOperator extends BaseProcessOperator {

    protected String toolName;

    public BaseToolOperator(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected boolean checkEnvironment() {
        try {
            CheckEnvOutputListener outputListener =
                    new CheckEnvOutputListener();
            Process process = buildProcess(String.format("type %s", toolName),
                    outputListener);
            waitProcess(process);
            // True only if at least one output line lacked "not found". No output at all gives
            // false, and a mix of lines gives true.
            return outputListener.hasTool;
        } catch (Throwable t) {
        }
        return false;
    }



    /**
     * A fresh listener is created per check, so hasTool starts false each time.
     */
    protected class CheckEnvOutputListener implements OutputStreamMonitor.OutputListener {
        protected boolean hasTool = false;

        @Override
        public void onOutputLine(String s) {
            int index = s.indexOf("not found");
            if (index == -1) {
                hasTool = true;
            }
        }
    }

}
