/*
 * Container operator that cross-validates the trainers wired inside it. On initialization it
 * builds a spliter chosen by splitType and samplingType and rewires the inner train input to the
 * spliter's training output. It also inserts one InnerModelPredictor per model source between the
 * spliter's test output and the inner prediction path, and redirects the inner metrics output into
 * a collecting port. Whenever dataIn is ready, all its rows are read and split into folds. Metrics
 * coming back are grouped by watermark prefix and, at finish, aggregated into one row set per
 * group on metricsOut.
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
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.util.FlowxUtils;
import org.gardavan.oyez.mockup.EmptyEngineContext;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.op.ParallelContainerOperator;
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

@OpDefiner(name = "ConCrossValidator",
        type = "Processing",
        atom = false,
        version = "1.0",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "dataIn", type = PortType.EXTERNAL,
                        flowDataType = "/", option = false),
                @Port(name = "traData", type = PortType.INTERNAL,
                        flowDataType = "/", connectionLimit = 1,
                        lattice = "train"),
                @Port(name = "pred", type = PortType.INTERNAL,
                        flowDataType = "/preds", connectionLimit = 1,
                        lattice = "test")
        },
        outputPorts = {
                @Port(name = "modelOut", type = PortType.INTERNAL,
                        flowDataType = "/model/estimator", connectionLimit = 1,
                        lattice = "train"),
                @Port(name = "metrics", type = PortType.INTERNAL,
                        flowDataType = "/metrics/agg", connectionLimit = 1,
                        lattice = "test"),
                @Port(name = "metricsOut", type = PortType.EXTERNAL,
                        flowDataType = "/metrics/agg")
        },
        parameters = "<parameters></parameters>",
        compoxes = {

        },
        replica = -1,
        lattices = {"train", "test"}
)
public class ConCrossValidator
        extends ParallelContainerOperator {
    protected OyezInputPort dataIn;

    protected OyezOutputPort innerDataOut;
    protected InnerMetricsInputPort innerMetricsIn;
    protected OyezOutputPort metricsOut;

    // Set from parameters in presetAttributes and read in buildSpliter to choose and size the
    // spliter.
    protected CrossValidatorDescriptor.SplitType splitType;
    protected CrossValidatorDescriptor.SplitSamplingType splitSamplingType;
    protected int splitNum;

    // Inner operators built here get this empty context instead of the validator's own
    // engineContext.
    protected EngineContext emptyContext = new EmptyEngineContext();
    protected PipelineSpliter pipelineSpliter;
    // One predictor per connection feeding modelOut, filled by addModelPredictorsInPipeline and
    // initialized with the spliter.
    protected List<InnerModelPredictor> modelPredictors = new LinkedList<InnerModelPredictor>();
    // Maps a trainer's original operator id to its alias, which labels that trainer's aggregated
    // metrics.
    protected Map<String, String> algoAliasMap = new HashMap<String, String>();
    // Metrics row sets grouped by the watermark text before '#'. InnerMetricsInputPort fills it
    // and aggregateMetrics reads it at finish.
    protected Map<String, List<PlRowSet>> metricsMap = new HashMap<String, List<PlRowSet>>();

    public ConCrossValidator(FlowNodeMetadata operatorMetadata, FlowNode parent,
                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        checkPorts();
    }

    protected void checkPorts() {
        checkInputPorts();
        checkOutputPorts();
    }

    // Requires exactly three input ports but keeps only dataIn; traData and pred are looked up by
    // name again in buildPipeline.
    protected void checkInputPorts() {
        if (inputPorts.size() != 3) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should have 3 input ports!", alias)
            );
        }

        dataIn = (OyezInputPort) getInputPortByName("dataIn");
    }

    // Requires exactly three output ports but keeps only metricsOut; modelOut and metrics are
    // looked up and rewired in buildPipeline.
    protected void checkOutputPorts() {
        if (outputPorts.size() != 3) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 3 output port!", alias)
            );
        }

        metricsOut = (OyezOutputPort) getOutputPortByName("metricsOut");
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Defaults are k-fold splitting, shuffled sampling and 10 folds. valueOf throws
        // IllegalArgumentException for a name outside the enum.
        splitType = CrossValidatorDescriptor.SplitType.valueOf(
                parameters.getParameterValue("splitType",
                        CrossValidatorDescriptor.SplitType.KFOLD.name()));

        splitSamplingType = CrossValidatorDescriptor.SplitSamplingType.valueOf(
                parameters.getParameterValue("samplingType",
                        CrossValidatorDescriptor.SplitSamplingType.SHUFFLED.name()));

        splitNum = parameters.getParameterValueAsInt(
                "splitNum",
                10);
    }

    // Stays active while dataIn has data and, once it is drained, while the inner metrics port
    // still has data, so metrics from the last folds are still collected.
    @Override
    protected boolean hasMoreData() {
        boolean ret = super.hasMoreData(dataIn);
        if (!ret) {
            return hasMoreData(innerMetricsIn);
        } else {
            return ret;
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // Aggregation runs before the base finish, so its writes to metricsOut happen first.
        aggregateMetrics();
        super.finishOperate(state, errorMessage);
    }

    // Writes one row set per metricsMap key, built with the validation metrics column layout and
    // passed the alias looked up under that key.
    protected void aggregateMetrics() {
        for (Map.Entry<String, List<PlRowSet>> entry : metricsMap.entrySet()) {
            PlRowSet outSet = createRowSet(metricsOut,
                    ColumnSetMetadataLibrary.createValidationMetricsMetadata());
            CrossValidatorHelper.aggregateMetrics(outSet, algoAliasMap.get(entry.getKey()), entry.getValue());
            metricsOut.write(outSet);
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        // buildPipeline returns at once when the spliter already exists, so a second
        // initialization does not rewire the graph again.
        buildPipeline();
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected boolean isReady() {
        return dataIn.isReady();
    }

    @Override
    protected void innerOperate() {
        super.innerOperate();
        if (dataIn.isReady()) {
            // The whole input is read at once and split in this call, so every train/test pair for
            // this batch is written before innerOperate returns.
            PlRowSet rowSet = readAll(dataIn);
            pipelineSpliter.split(rowSet);
        }
    }

    // Order matters here. The spliter must exist before rebuildPorts and
    // addModelPredictorsInPipeline, which connect to its trainOut and testOut. Inner operators are
    // initialized only after all wiring is done.
    protected void buildPipeline() {
        if (pipelineSpliter != null) {
            return;
        }
        FlowPort modelOut = getOutputPortByName("modelOut");
        FlowPort predIn = getInputPortByName("pred");

        buildSpliter(modelOut);
        rebuildPorts();
        addModelPredictorsInPipeline(modelOut, predIn);
        initializeInnerOperators();
    }

    // Whatever was connected to traData is reattached to the spliter's training output. Whatever
    // was connected to the metrics output now feeds innerMetricsIn, whose writes land in
    // metricsMap.
    protected void rebuildPorts() {
        FlowPort flowPort = getInputPortByName("traData");
        FlowxUtils.replacePortConnections(flowPort, pipelineSpliter.getTrainOut());

        flowPort = getOutputPortByName("metrics");

        innerMetricsIn = new InnerMetricsInputPort(
                CrossValidatorHelper.createFlowPortMetadata("metricsIn", "/metrics"),
                this);
        FlowxUtils.replacePortConnections(flowPort, innerMetricsIn);
    }

    // Each connection arriving at modelOut is taken to come from a trainer. The trainer's alias is
    // recorded, and a predictor named by its id gets the redirected model connection. The
    // spliter's test output is connected to that predictor's data input, and the predictor's
    // output goes to the port pred feeds. So two trainers yield two predictors that share one test
    // output and one prediction destination.
    protected void addModelPredictorsInPipeline(FlowPort modelOut, FlowPort predPort) {
        // pred must feed at least one port, otherwise iterator().next() throws
        // NoSuchElementException.
        FlowPort pred2Port = (FlowPort) predPort.getToPorts().iterator().next();
        for (Object object : modelOut.getFromConnections()) {
            FlowConnection flowConnection = (FlowConnection) object;
            OyezOperator algo = (OyezOperator) flowConnection.getSourcePort().getOwner();
            algoAliasMap.put(ExecutionGraphUtils.getOriginalOperatorId(algo.getId()), algo.getAlias());
            InnerModelPredictor modelPredictor = createInnerModelPredictor(algo.getId(), "prediction");
            modelPredictors.add(modelPredictor);

            FlowxUtils.replaceConnectionField(flowConnection, "destinationPort", modelPredictor.getModelInputPort());
            modelPredictor.getModelInputPort().addFromConnection(flowConnection);

            FlowxUtils.addFlowConnection(null, pipelineSpliter.getTestOut(), modelPredictor.getDataInputPort());
            FlowxUtils.addFlowConnection(null, modelPredictor.getDataOutputPort(), pred2Port);
        }
        // Predictions reach pred2Port from the predictors only, so it waits for them and not for pred.
        FlowxUtils.removeFlowConnections(predPort);
    }

    protected void buildSpliter(FlowPort modelOut) {
        // LOO takes precedence over samplingType. Otherwise LINEAR and SHUFFLED pick their
        // spliters and any other sampling type falls through to stratified. Every k-fold spliter
        // gets k = splitNum.
        if (splitType == CrossValidatorDescriptor.SplitType.LOO) {
            pipelineSpliter = new LooSpliter(CrossValidatorHelper.buildSpliterMetadata(CrossValidatorDescriptor.SplitType.LOO.name()),
                    this, emptyContext);
        } else if (splitSamplingType == CrossValidatorDescriptor.SplitSamplingType.LINEAR) {
            LinearKFoldSpliter kFoldSpliter = new LinearKFoldSpliter(CrossValidatorHelper.buildSpliterMetadata(CrossValidatorDescriptor.SplitSamplingType.LINEAR.name()),
                    this, emptyContext);
            kFoldSpliter.setK(splitNum);
            pipelineSpliter = kFoldSpliter;
        } else if (splitSamplingType == CrossValidatorDescriptor.SplitSamplingType.SHUFFLED) {
            ShuffledKFoldSpliter kFoldSpliter = new ShuffledKFoldSpliter(CrossValidatorHelper.buildSpliterMetadata(CrossValidatorDescriptor.SplitSamplingType.SHUFFLED.name()),
                    this, emptyContext);
            kFoldSpliter.setK(splitNum);
            pipelineSpliter = kFoldSpliter;
        } else {
            StratifiedKFoldSpliter kFoldSpliter = new StratifiedKFoldSpliter(CrossValidatorHelper.buildSpliterMetadata(CrossValidatorDescriptor.SplitSamplingType.STRATIFIED.name()),
                    this, emptyContext);
            kFoldSpliter.setK(splitNum);
            // The stratified label column comes from the first node feeding modelOut, which must
            // be an AbstractTrainerOperator or the cast fails.
            AbstractTrainerOperator trainer = (AbstractTrainerOperator) modelOut.getFroms().iterator().next();
            kFoldSpliter.setLabelColumn(trainer.getLabelColumn());
            pipelineSpliter = kFoldSpliter;
        }
    }

    protected InnerModelPredictor createInnerModelPredictor(String name, String predictColumn) {
        // The predictor's metadata is built from the trainer id and the given prediction column
        // name.
        FlowNodeMetadata flowNodeMetadata = CrossValidatorHelper.buildModelPredictorMetadata(name, predictColumn);
        return new InnerModelPredictor(flowNodeMetadata, this,
                emptyContext);
    }

    protected void initializeInnerOperators() {
        // The spliter is initialized first, then each predictor in the order it was added.
        pipelineSpliter.initialize();
        for (InnerModelPredictor modelPredictor : modelPredictors) {
            modelPredictor.initialize();
        }
    }

    // A port that keeps what it receives: each metrics row set written to it is stored in the
    // enclosing validator's metricsMap.
    protected class InnerMetricsInputPort
            extends OyezInputPort {
        public InnerMetricsInputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public InnerMetricsInputPort(String name, FlowNode owner) {
            super(name, owner);
        }

        @Override
        protected void innerWrite(PlRowSet data) {
            String waterMark = OyezPortHelper.getWaterMark(data);
            // The watermark must contain '#', because the text before the first '#' is the group
            // key; 'abc#2' is filed under 'abc'. Without '#', indexOf returns -1 and substring
            // throws.
            int index = waterMark.indexOf("#");
            String trainer = waterMark.substring(0, index);
            List<PlRowSet> rowSets = ConCrossValidator.this.metricsMap.get(trainer);
            // The first metrics for a key create its list and later ones are appended, so arrival
            // order is kept.
            if (rowSets == null) {
                rowSets = new LinkedList<PlRowSet>();
                ConCrossValidator.this.metricsMap.put(trainer, rowSets);
            }
            rowSets.add(data);
        }
    }
}
