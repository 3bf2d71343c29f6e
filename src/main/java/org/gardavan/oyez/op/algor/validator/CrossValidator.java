/*
 * Runs cross-validation by wiring a small inner flow when the operator initializes. A spliter fed
 * from dataIn sends train rows to every trainer read from algoIn, and test rows to one
 * InnerModelPredictor per trainer. All predictions go to the single evaluator read from evalIn,
 * and its metrics come back through the internal innerMetricsIn port, grouped by the trainer id in
 * the watermark prefix. buildPipeline must run before innerOperate, because innerOperate only
 * hands the full data set to the spliter. finishOperate then collapses each trainer's collected
 * metrics into mean, max and min rows on metricsOut.
 */
package org.gardavan.oyez.op.algor.validator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.InputPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.mockup.EmptyEngineContext;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.op.algor.evaluator.AbstractEvaluator;
import org.gardavan.oyez.op.algor.spliter.LinearKFoldSpliter;
import org.gardavan.oyez.op.algor.spliter.LooSpliter;
import org.gardavan.oyez.op.algor.spliter.PipelineSpliter;
import org.gardavan.oyez.op.algor.spliter.ShuffledKFoldSpliter;
import org.gardavan.oyez.op.algor.spliter.StratifiedKFoldSpliter;
import org.gardavan.oyez.op.algor.trainer.AbstractTrainerOperator;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.port.OyezPortHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.cf.ExecutionGraphUtils;
import org.gardavan.sengee.op.algor.validator.CrossValidatorDescriptor;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.wangee.job.RunningState;

/**
 * Declares three required input ports and one output port; the constructor rejects any other
 * count, and checkInputPorts matches on these port names.
 */
@OpDefiner(name = "CrossValidator", type = "Processing", atom = false, version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "algoIn", flowDataType = "/pazo/trainer", option = false),
        @Port(name = "evalIn", flowDataType = "/pazo/evaluator", option = false),
        @Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
                @Port(name = "metricsOut", flowDataType = "/metrics/agg", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class CrossValidator extends AbstractOyezOperator {
    protected OyezInputPort algoIn;
    protected OyezInputPort evalIn;
    protected OyezInputPort dataIn;
    // Internal port created in checkPorts rather than declared above; the evaluator's metrics
    // output is connected to it, so metrics are stored in metricsMap instead of leaving the
    // operator directly.
    protected OyezInputPort innerMetricsIn;
    protected OyezOutputPort metricsOut;
    protected CrossValidatorDescriptor.SplitType splitType;
    protected CrossValidatorDescriptor.SplitSamplingType splitSamplingType;
    // Fold count for the k-fold spliters, defaulting to 10; the leave-one-out spliter is never
    // given it.
    protected int splitNum;

    // Context handed to the spliter and to every inner predictor in place of this operator's
    // engine context.
    protected EngineContext emptyContext;
    protected PipelineSpliter pipelineSpliter;
    // One predictor per trainer, in the order trainers are read from algoIn;
    // connectEvaluator2Pipeline and initializeInnerOperators walk this list.
    protected List<InnerModelPredictor> modelPredictors;
    // Maps trainer id to trainer alias; filled in connectAlgo2Pipeline and used to label each
    // trainer's aggregated output rows.
    protected Map<String, String> algoAliasMap;
    // Maps trainer id (the watermark text before the first '#') to the metric row sets received
    // for it, in arrival order.
    protected Map<String, List<PlRowSet>> metricsMap;

    public CrossValidator(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.emptyContext = new EmptyEngineContext();
        this.modelPredictors = new LinkedList<InnerModelPredictor>();
        this.algoAliasMap = new HashMap<String, String>();
        this.metricsMap = new HashMap<String, List<PlRowSet>>();
        // Runs after super so that inputPorts and outputPorts are already populated; a wrong port
        // count makes construction fail.
        checkPorts();
    }

    protected void checkPorts() {
        checkInputPorts();
        checkOutputPorts();
        // The '/metrics' type of this port pairs with the evaluator output type looked up in
        // connectEvaluator2Pipeline.
        this.innerMetricsIn = new InnerMetricsInputPort(
                CrossValidatorHelper.createFlowPortMetadata("metricsIn",
                        "/metrics"),
                this);
    }

    protected void checkInputPorts() {
        if (this.inputPorts.size() != 3) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should have 3 input ports!",
                            this.alias));
        }

        // algoIn and evalIn are matched by name; any other port becomes dataIn, so a third port
        // with a different name is still accepted.
        for (FlowPort flowPort : this.inputPorts) {
            if (flowPort.getName().equals("algoIn")) {
                this.algoIn = (OyezInputPort) flowPort;
            } else if (flowPort.getName().equals("evalIn")) {
                this.evalIn = (OyezInputPort) flowPort;
            } else {
                this.dataIn = (OyezInputPort) flowPort;
            }
        }
    }

    protected void checkOutputPorts() {
        if (this.outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", this.alias));
        }
        // With exactly one output port, that port becomes metricsOut whatever its name.
        this.metricsOut = (OyezOutputPort) this.outputPorts.iterator().next();
    }

    // Values come from the operator's parameters field, not from the groupParameter argument; the
    // defaults give shuffled 10-fold. valueOf throws IllegalArgumentException for a name outside
    // the enum.
    protected void presetAttributes(GroupParameter groupParameter) {
        this.splitType = CrossValidatorDescriptor.SplitType
                .valueOf(parameters.getParameterValue("splitType",
                        CrossValidatorDescriptor.SplitType.KFOLD.name()));
        this.splitSamplingType = CrossValidatorDescriptor.SplitSamplingType
                .valueOf(parameters.getParameterValue("samplingType",
                        CrossValidatorDescriptor.SplitSamplingType.SHUFFLED.name()));
        this.splitNum = parameters.getParameterValueAsInt("splitNum", 10);
    }

    @Override
    protected boolean hasMoreData() {
        // Keeps the operator running after the declared inputs are drained, while evaluator
        // metrics are still arriving on innerMetricsIn.
        boolean ret = super.hasMoreData();
        if (!ret) {
            return hasMoreData(this.innerMetricsIn);
        }
        return ret;
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // Aggregation runs once, at finish, after hasMoreData has let all metrics arrive; it runs
        // whatever state is passed in.
        aggregateMetrics();
        super.finishOperate(state, errorMessage);
    }

    protected void aggregateMetrics() {
        // One output row set per trainer that received metrics. The alias map turns the id key
        // into the trainer's alias for the output rows.
        for (Map.Entry<String, List<PlRowSet>> entry : this.metricsMap
                .entrySet()) {
            PlRowSet outSet = createRowSet(this.metricsOut,
                    ColumnSetMetadataLibrary.createValidationMetricsMetadata());
            CrossValidatorHelper.aggregateMetrics(outSet,
                    this.algoAliasMap.get(entry.getKey()),
                    entry.getValue());
            this.metricsOut.write(outSet);
        }
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
        buildPipeline();
    }

    protected void operatorDestroy() {
    }

    protected boolean isReady() {
        // Only the data input gates execution; algoIn and evalIn are consumed earlier, during
        // buildPipeline.
        return this.dataIn.isReady();
    }

    protected void innerOperate() {
        if (this.dataIn.isReady()) {
            // The whole data set is read at once because the spliter needs all rows to form folds;
            // its outputs feed the trainers and predictors wired in buildPipeline.
            PlRowSet rowSet = readAll(this.dataIn);
            this.pipelineSpliter.split(rowSet);
        }
    }

    protected void buildPipeline() {
        // Guard so that the inner flow is built only once.
        if (this.pipelineSpliter != null) {
            return;
        }

        // Order matters: the spliter must exist before its train and test ports are wired, and
        // connectAlgo2Pipeline must create the predictors before connectEvaluator2Pipeline links
        // their outputs.
        buildSpliter();
        connectAlgo2Pipeline();
        connectEvaluator2Pipeline();
        initializeInnerOperators();
    }

    protected void buildSpliter() {
        // Leave-one-out takes precedence and ignores the sampling type and splitNum; otherwise any
        // sampling type other than LINEAR or SHUFFLED selects stratified k-fold.
        if (this.splitType == CrossValidatorDescriptor.SplitType.LOO) {
            this.pipelineSpliter = new LooSpliter(
                    CrossValidatorHelper
                            .buildSpliterMetadata(CrossValidatorDescriptor.SplitType.LOO.name()),
                    this, this.emptyContext);
        } else {
            if (this.splitSamplingType == CrossValidatorDescriptor.SplitSamplingType.LINEAR) {
                LinearKFoldSpliter kFoldSpliter = new LinearKFoldSpliter(
                        CrossValidatorHelper.buildSpliterMetadata(
                                CrossValidatorDescriptor.SplitSamplingType.LINEAR.name()),
                        this, this.emptyContext);
                kFoldSpliter.setK(this.splitNum);
                this.pipelineSpliter = kFoldSpliter;
            } else if (this.splitSamplingType == CrossValidatorDescriptor.SplitSamplingType.SHUFFLED) {
                ShuffledKFoldSpliter kFoldSpliter = new ShuffledKFoldSpliter(
                        CrossValidatorHelper.buildSpliterMetadata(
                                CrossValidatorDescriptor.SplitSamplingType.SHUFFLED.name()),
                        this, this.emptyContext);
                kFoldSpliter.setK(this.splitNum);
                this.pipelineSpliter = kFoldSpliter;
            } else {
                StratifiedKFoldSpliter kFoldSpliter = new StratifiedKFoldSpliter(
                        CrossValidatorHelper.buildSpliterMetadata(
                                CrossValidatorDescriptor.SplitSamplingType.STRATIFIED.name()),
                        this, this.emptyContext);
                kFoldSpliter.setK(this.splitNum);
                // The label column comes from the first node connected upstream of algoIn. This
                // reads the connection, not port data, so it works before connectAlgo2Pipeline
                // consumes algoIn; the node is cast to AbstractTrainerOperator.
                AbstractTrainerOperator trainer = (AbstractTrainerOperator) this.algoIn
                        .getFroms().iterator().next();
                kFoldSpliter.setLabelColumn(trainer.getLabelColumn());
                this.pipelineSpliter = kFoldSpliter;
            }
        }
    }

    protected void connectAlgo2Pipeline() {
        // Each read consumes one trainer. All trainers are connected to the same train and test
        // ports of the spliter, so every trainer sees the same folds.
        while (this.algoIn.isReady()) {
            OyezOperator algo = readOperator(this.algoIn);
            this.algoAliasMap.put(algo.getId(), algo.getAlias());
            InputPort dataIn = CrossValidatorHelper
                    .getDataInPort(algo, "/");
            OutputPort modelOut = CrossValidatorHelper.getDataOutPort(algo,
                    "/model/estimator");
            ExecutionGraphUtils.addFlowConnection(
                    this.pipelineSpliter.getTrainOut(), dataIn);
            // The predictor is named by trainer id and writes to column 'prediction', which
            // connectEvaluator2Pipeline tells the evaluator to read.
            InnerModelPredictor modelPredictor = createInnerModelPredictor(
                    algo.getId(), "prediction");
            this.modelPredictors.add(modelPredictor);
            ExecutionGraphUtils.addFlowConnection(modelOut,
                    modelPredictor.getModelInputPort());
            modelOut.initialize(this.flowContext);
            ExecutionGraphUtils.addFlowConnection(this.pipelineSpliter.getTestOut(),
                    modelPredictor.getDataInputPort());
        }
    }

    protected OyezOperator readOperator(OyezInputPort inputPort) {
        PlRowSet plRowSet = inputPort.read();
        // The operator object travels as the first cell of the first row.
        return (OyezOperator) (plRowSet.getRow(0)[0]);
    }

    protected InnerModelPredictor createInnerModelPredictor(
            String name, String predictColumn) {
        FlowNodeMetadata flowNodeMetadata = CrossValidatorHelper
                .buildModelPredictorMetadata(name, predictColumn);
        return new InnerModelPredictor(flowNodeMetadata,
                this, this.emptyContext);
    }

    protected void connectEvaluator2Pipeline() {
        // Only one evaluator is read from evalIn, and all predictors feed its single '/preds'
        // input.
        AbstractEvaluator evaluator = (AbstractEvaluator) readOperator(this.evalIn);
        evaluator.setPredictColumn("prediction");
        InputPort dataIn = CrossValidatorHelper.getDataInPort(evaluator,
                "/preds");
        for (InnerModelPredictor modelPredictor : this.modelPredictors) {
            ExecutionGraphUtils.addFlowConnection(
                    modelPredictor.getDataOutputPort(), dataIn);
        }
        OutputPort metricsOut = CrossValidatorHelper.getDataOutPort(evaluator,
                "/metrics");
        // Routing metrics to innerMetricsIn is what fills metricsMap, through
        // InnerMetricsInputPort.innerWrite.
        ExecutionGraphUtils.addFlowConnection(metricsOut,
                this.innerMetricsIn);
        metricsOut.initialize(this.flowContext);
    }

    protected void initializeInnerOperators() {
        // Only the inner nodes created by this operator are initialized here; trainers and the
        // evaluator are not.
        this.pipelineSpliter.initialize();
        for (InnerModelPredictor modelPredictor : this.modelPredictors) {
            modelPredictor.initialize();
        }
    }

    // Port that stores each incoming metrics row set, grouped by trainer, rather than passing it
    // on.
    protected class InnerMetricsInputPort extends OyezInputPort {

        public InnerMetricsInputPort(FlowPortMetadata flowPortMetadata,
                FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public InnerMetricsInputPort(String name, FlowNode owner) {
            super(name, owner);
        }

        @Override
        protected void innerWrite(PlRowSet data) {
            // watermark is prefixed with the trainer id followed by '#'
            String waterMark = OyezPortHelper.getWaterMark(data);
            // Example: watermark 'abc#2' gives index 3 and key 'abc'. A watermark with no '#'
            // makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
            int index = waterMark.indexOf("#");
            String trainer = waterMark.substring(0, index);
            List<PlRowSet> rowSets = CrossValidator.this.metricsMap
                    .get(trainer);
            // The first metrics for a trainer create its list; later sets are appended.
            if (rowSets == null) {
                rowSets = new LinkedList<PlRowSet>();
                CrossValidator.this.metricsMap.put(trainer, rowSets);
            }
            rowSets.add(data);
        }
    }
}
