/*
 * Dispatches another process as a job through the job dispatch service. It dispatches once per
 * parameter row arriving on its single input port, or with the raw variable expressions when no
 * rows are buffered. Rows read in innerOperate are buffered; each call takes the first row,
 * resolves every variable expression against it, and dispatches a job with a fresh task state
 * listener. While a dispatched job runs, isReady is false and hasMoreData is true. The listener's
 * finish callback, referenceJobFinished, clears that state and ends the operator only when the
 * input port has no connections.
 */
package org.gardavan.oyez.op;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.datax.expression.ExpressionResolver;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.geer.JobDispatchRequestGeer;
import org.gardavan.sengee.geer.TaskStateListener;
import org.gardavan.sengee.service.JobDispatchService;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "JobReference", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "paramIn", flowDataType = "/", option = true, extendable = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class JobReferenceOperator extends AbstractOyezOperator {
    protected JobDispatchService jobDispatchService;
    protected String referencedProcessId;
    protected String referencedMementoId;
    protected String jobScheduleProfile;
    // Maps each variable name to its parameter serialized on its own as an XML string; these
    // strings are the expressions resolved against each parameter row.
    protected Map<String, String> variables = new HashMap<String, String>();
    protected TaskStateListener taskStateListener;
    protected OyezInputPort inputPort;
    protected PlRowSet paramSet;
    // Set after each dispatch and cleared by referenceJobFinished; while it is set, isReady
    // reports false, so the next row waits for the previous job to finish.
    protected boolean referenceJobWorked = false;

    public JobReferenceOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This runs in the constructor, so an operator without exactly one input port fails when
        // it is constructed.
        checkPorts();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        referencedProcessId = parameters
                .getParameterValue("referencedProcessId");
        referencedMementoId = parameters.getParameterValue("processMementoId");
        jobScheduleProfile = parameters.getParameterValue("jobScheduleProfile",
                null);
        // Each variable parameter is serialized in a one-element list, so its XML string holds
        // just that parameter; a serialization failure is rethrown unchecked.
        GroupParameter variablesParam = (GroupParameter) parameters
                .getParameter("variables");
        for (Parameterization parameterization : variablesParam
                .getParameters()) {
            List<Parameterization> list = new LinkedList<Parameterization>();
            list.add(parameterization);
            try {
                String expression = ParameterUtils.toXmlString(list);
                variables.put(parameterization.getName(), expression);
            } catch (XmlAccessException e) {
                throw new SengeeRuntimeException(e);
            }
        }
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        this.jobDispatchService = (JobDispatchService) getEngineContext().lookupService(
                JobDispatchService.class);
        if (jobDispatchService == null) {
            throw new OperationRuntimeException(
                    "Get JobDispatchService failed!");
        }
    }

    @Override
    protected void operatorDestroy() {
        if (taskStateListener != null) {
            getEngineContext().undelegate(taskStateListener);
        }
    }

    protected boolean isReady() {
        if (referenceJobWorked) {
            return false;
        }
        // Buffered rows are dispatched without waiting for the port; with an unconnected port, the
        // operator is ready to dispatch without parameters.
        if (paramSet != null && paramSet.getRowsCount() > 0) {
            return true;
        } else {
            if (inputPort.hasFromConnections()) {
                return inputPort.isReady();
            } else {
                return true;
            }
        }
    }

    protected boolean hasMoreData() {
        if (referenceJobWorked) {
            return true;
        }
        if (paramSet != null && paramSet.getRowsCount() > 0) {
            return true;
        }
        // With no job running and no buffered rows, the inherited check on the input port decides.
        return hasMoreData((FlowPort) inputPort);
    }

    public void referenceJobFinished(RunningState runningState,
            String errorMessage) {
        referenceJobWorked = false;
        // With a connected input the operator keeps running to handle more rows, so only an
        // unconnected operator is finished here, after its dispatch.
        if (!inputPort.hasFromConnections()) {
            finishOperate(runningState, errorMessage);
        }
    }

    protected void dispatchJob(Map paramMap) {
        JobDispatchRequestGeer requestGeer = new JobDispatchRequestGeer();
        requestGeer.setProcessGraphId(referencedProcessId);
        requestGeer.setProcessMementoId(referencedMementoId);
        requestGeer.setJobScheduleProfile(jobScheduleProfile);
        requestGeer.setRelateJobId(getEngineContext().getJobId());
        requestGeer.setRelatedTaskId(getEngineContext().getTaskId());
        Map<String, String> varContext = variables;
        // Resolves each variable expression against the current parameter row
        if (paramMap != null) {
            varContext = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                Object v = ExpressionResolver.resolveExpression(
                        entry.getValue(), paramMap);
                // An expression that resolves to null becomes an empty string, so every variable
                // gets a value in the context.
                if (v == null) {
                    v = "";
                }
                varContext.put(entry.getKey(), v.toString());
            }
        }
        requestGeer.setVariableContext(varContext);
        // The previous job has finished, so its listener is undelegated before a new one is
        // delegated; only the most recent is kept for operatorDestroy to undelegate.
        if (taskStateListener != null) {
            getEngineContext().undelegate(taskStateListener);
        }
        taskStateListener = (TaskStateListener) getEngineContext().delegate(
                new JobReferenceTaskStateListener(this),
                TaskStateListener.class);
        getEngineContext().log(
                getAlias(),
                Level.INFO,
                String.format(
                        "Dispatch job for process: %s,memento: %s",
                        referencedProcessId, referencedMementoId),
                null);
        jobDispatchService.dispatch(requestGeer, taskStateListener);
        referenceJobWorked = true;
    }

    protected void innerOperate() {
        // Whatever the port has ready is appended to the rows still waiting, so buffered rows are
        // kept when new ones arrive.
        if (inputPort.isReady()) {
            PlRowSet plRowSet = inputPort.read();
            if (paramSet == null) {
                paramSet = plRowSet;
            } else {
                paramSet.addAll(plRowSet);
            }
        }
        // With no buffered rows, the job is dispatched with the unresolved variable expressions.
        if (paramSet == null) {
            dispatchJob(null);
            return;
        }
        if (paramSet.getRowsCount() > 0) {
            // Example: three rows read at once give three dispatches over three calls, each using
            // the current first row; after the third, paramSet is null again.
            Map paramMap = paramSet.getRowAsMap(0);
            paramSet.remove(0);
            if (paramSet.getRowsCount() == 0) {
                paramSet = null;
            }
            dispatchJob(paramMap);
        }
    }
}
