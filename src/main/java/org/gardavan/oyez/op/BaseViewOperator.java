/*
 * Publishes data produced by a view operator as a document when the operator finishes. The
 * constructor requires exactly one input port and keeps it; readiness follows that port.
 * operatorInitialize looks up the DocumentService. On a FINISHED result, finishOperate first
 * stores the subclass's view bytes under the task id, the "View" type and this operator's id. It
 * then reports an output I/O action pointing at the matching document URL, before the normal
 * finish runs.
 */
package org.gardavan.oyez.op;

import org.apache.log4j.Level;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.service.DocumentService;
import org.gardavan.sengee.util.DocumentHelper;
import org.gardavan.wangee.job.RunningState;

public abstract class BaseViewOperator extends AbstractOyezOperator {

    protected OyezInputPort inputPort;
    protected DocumentService documentService;


    public BaseViewOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        // Runs during construction, so an operator with no input port or several input ports is
        // never built.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 input port!", alias));
        }

        inputPort = ((OyezInputPort)(inputPorts.iterator().next()));
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        // Must run before finishOperate, because reportViewData uses this service.
        documentService = (DocumentService) getEngineContext()
                .lookupService(DocumentService.class);
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // Only a successful finish publishes the view; TERMINATED and FAILURE skip it.
        if (state == RunningState.FINISHED) {
            reportViewData();
        }

        super.finishOperate(state, errorMessage);
    }

    protected void reportViewData() {
        // Any failure while storing or reporting is logged at WARN and does not stop
        // super.finishOperate from running.
        try {
            String taskId = getEngineContext().getTaskId();
            documentService.addDocument(
                    taskId,
                    "View",
                    id,
                    null,
                    getViewData());

            // The URL is built from the same task id, type and id passed to addDocument. The row
            // count and size are both passed as -1.
            reportIOAction(
                    null,
                    IOType.OUTPUT,
                    MediaType.VIEW,
                    getEntityType(),
                    DocumentHelper
                            .buildDocumentUrl(taskId,
                            "View",
                            id,
                            null),
                    null,
                    -1,
                    -1L);
        } catch (Throwable t) {
            getEngineContext().log(alias, Level.WARN, "report view data failed!", t);
        }
    }

    protected abstract String getEntityType();

    protected abstract byte[] getViewData();
}
