/*
 * Model predictor used inside CrossValidator that applies a trainer's model to test rows as soon
 * as the model arrives. Its input ports record readiness: test data must be written first, and the
 * model write then calls innerOperate directly. Output watermarks are prefixed with the trainer id
 * and '#', which is how CrossValidator groups the evaluator's metrics by trainer.
 */
package org.gardavan.oyez.op.algor.validator;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.InputPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.op.algor.predictor.ModelPredictor;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;

public class InnerModelPredictor extends ModelPredictor {
    /**
     * Set when the model port is written; together with dataIsReady, it decides whether a model
     * write can predict at once.
     */
    protected boolean modelIsReady;
    protected boolean dataIsReady;
    /**
     * Id of the node upstream of modelIn, set on each model write and used as the watermark
     * prefix; it is null until then.
     */
    protected String trainerOperatorId;

    public InnerModelPredictor(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.modelIsReady = false;
        this.dataIsReady = false;
    }

    protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
        return new SyncInvokeInputPort(portMetadata, this);
    }

    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        return new WaterMarkOutputPort(portMetadata, this);
    }

    /**
     * Loads the model when none is held, or when the model watermark differs from the data
     * watermark. If either watermark is null, the current model is kept and the method returns
     * before the binding check.
     */
    protected void prepareModelEnv(ColumnSetMetadata columnSetMetadata) {
        if (this.sengeeModel == null) {
            loadModel();
        } else {
            if (this.modelWaterMark == null ||
                    this.inputPort.getWaterMark() == null) {
                return;
            }
            if (this.modelWaterMark.equals(this.inputPort.getWaterMark())) {
                return;
            }
            loadModel();
        }

        // Features are bound to the incoming column metadata only if the model is not already
        // bound.
        if (!this.sengeeModel.isBinded()) {
            this.sengeeModel.bindFeatures(columnSetMetadata,
                    this.sengeeModel.getFeatureNames());
        }
    }

    @Override
    protected synchronized void innerOperate() {
        super.innerOperate();
    }

    public synchronized boolean isFinished() {
        // The finished state is taken from the first upstream node of the model port, the trainer.
        OyezOperator trainer = (OyezOperator)this.modelInputPort.getFroms().iterator().next();
        return trainer.isFinished();
    }

    protected class SyncInvokeInputPort extends OyezInputPort {

        public SyncInvokeInputPort(FlowPortMetadata flowPortMetadata,
                FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public SyncInvokeInputPort(String name, FlowNode owner) {
            super(name, owner);
        }

        @Override
        public void write(PlRowSet data) {
            // The base write stores the data before the readiness flags are checked.
            super.write(data);
            if (this.name.equals("modelIn")) {
                InnerModelPredictor.this.trainerOperatorId =
                        ((FlowNode) InnerModelPredictor.this.modelInputPort.getFroms().iterator()
                                .next()).getId();
                InnerModelPredictor.this.modelIsReady = true;
                // A model that arrives before the test data is an error, so the spliter's test
                // output must be written before the trainer emits its model.
                if (InnerModelPredictor.this.dataIsReady) {
                    InnerModelPredictor.this.innerOperate();
                } else {
                    throw new OperationRuntimeException("dataIn port is not ready!");
                }
            } else {
                InnerModelPredictor.this.dataIsReady = true;
            }
        }
    }

    public InputPort getModelInputPort() {
        return this.modelInputPort;
    }

    public InputPort getDataInputPort() {
        return this.inputPort;
    }

    public OutputPort getDataOutputPort() {
        return this.outputPort;
    }

    protected class WaterMarkOutputPort extends OyezOutputPort {

        public WaterMarkOutputPort(FlowPortMetadata flowPortMetadata,
                FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public WaterMarkOutputPort(String name, FlowNode owner) {
            super(name, owner);
        }

        @Override
        public void write(PlRowSet rowSet, String waterMark) {
            // Example: trainer id 't1' and watermark 'fold2' give 't1#fold2'; a null watermark is
            // passed on unchanged.
            if (waterMark != null) {
                waterMark = String.format("%s#%s",
                        InnerModelPredictor.this.trainerOperatorId, waterMark);
            }
            super.write(rowSet, waterMark);
        }
    }
}
