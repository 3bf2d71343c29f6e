/*
 * Drives each algorithm graph under src/test/resources/graphs/algor through a node started once
 * for the class, and checks the run's final state plus text fragments expected in its output. Each
 * test runs a graph as stored, then a variant with one text swapped, which must fail with a given
 * message. The row batch size is passed as a ctx.rowBatchSize task property, and the expected
 * values depend on it.
 */
package org.gardavan.oyez.algor;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;

import org.apache.commons.io.FileUtils;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Metrics, discretizers, distances, validation, prediction, time series and the model repository, run through the node. */
class AlgorithmsTest {
    static final String DIR = "src/test/resources/graphs/algor/";

    @BeforeAll
    static void startNode() throws Exception {
        // The model folder is cleared once for the whole class, not before each test, so models
        // saved by one test stay readable by later ones in the same run.
        FileUtils.deleteDirectory(new java.io.File("target/test-models"));
        OyezNodeHarness.start();
    }

    @Test
    void evaluatorsScoreLabelsAndPredictions() throws Exception {
        // With six rows in one batch the asserted values are simple fractions: accuracy is 5/6 =
        // 0.8333 and rmse is sqrt(1/6) = 0.4082. The f1 of 2/3 with tp 2 and fp 1 implies one
        // false negative, since 2·2/(2·2+1+1) = 2/3.
        assertRun(runAndCollect(DIR + "evaluators.xml", "ctx.rowBatchSize=6"), "FINISHED",
                "metric:\"mae\",value:0.3333333333333333", "metric:\"rmse\",value:0.408248290463863",
                "metric:\"r2\",value:0.9428571428571428", "metric:\"mre\",value:0.14583333333333334", "metric:\"predMean\",value:3.5",
                "metric:\"tp\",value:2.0", "metric:\"fp\",value:1.0", "metric:\"f1\",value:0.6666666666666666",
                "metric:\"auc\",value:0.8888888888888888", "metric:\"accuracy\",value:0.8333333333333334",
                "metric:\"crossEntropy\",value:0.572341", "metric:\"ri\",value:0.8", "metric:\"ari\",value:0.4444444444444444",
                "metric:\"fmi\",value:0.5773502691896258");
        // Renaming the mae parameter to an unknown metric must stop the run, and the error names
        // that metric.
        assertRun(runAndCollect(variant(DIR + "evaluators.xml", "<parameter name=\"mae\"/>", "<parameter name=\"bogus\"/>"), "ctx.rowBatchSize=6"),
                "FAILURE", "There is no metric named 'bogus'!");
    }

    @Test
    void discretizersAndScalersFitAndTransformRows() throws Exception {
        // Five rows go in each batch. The last two fragments are vectors in sparse form (size,
        // indices, values), so (6,[2,4],[1.0,1.0]) has ones at indices 2 and 4 of six.
        String[] run = runAndCollect(DIR + "discretizers.xml", "ctx.rowBatchSize=5");
        assertRun(run, "FINISHED", "size:\"M\",xBin:1.0", "y:30.0,color:\"blue\",size:\"L\",yCut:1.0",
                "x:10.0,y:50.0,color:\"green\",size:\"S\",xWidth:3.0", "y:30.0,color:\"blue\",size:\"L\",yQuant:0",
                "y:40.0,color:\"red\",size:\"M\",yQuant:1", "xMinMax:0.25", "yStd:-1.414213562373095",
                "y:40.0,color:\"red\",size:\"M\",yAgain:1", "\"(3,[2],[1.0])\"", "\"(6,[2,4],[1.0,1.0])\"");
        // Pointing the node that writes xMinMax at a column that doesn't exist must fail, and the
        // error names that column.
        assertRun(runAndCollect(variant(DIR + "discretizers.xml", "value=\"x\"/><parameter name=\"outputColumn\" value=\"xMinMax\"",
                "value=\"nope\"/><parameter name=\"outputColumn\" value=\"xMinMax\""), "ctx.rowBatchSize=5"), "FAILURE",
                "There is no column 'nope'");
    }

    @Test
    void distancesPairEverySourceRowWithEachDestinationRow() throws Exception {
        // Batches hold two rows. The v2-to-v2 line with distance 0.0 shows that a row is also
        // paired with itself.
        assertRun(runAndCollect(DIR + "distances.xml", "ctx.rowBatchSize=2"), "FINISHED",
                "srcId:\"v1\",dstId:\"v2\",distance:5.0,algorithm:\"EncDistance\"",
                "srcId:\"v2\",dstId:\"v1\",distance:7.0,algorithm:\"ManhattanDistance\"",
                "srcId:\"v1\",dstId:\"v2\",distance:0.75,algorithm:\"JacardDistance\"",
                "srcId:\"v1\",dstId:\"v2\",distance:3.0,algorithm:\"LevDistance\"",
                "srcId:\"v2\",dstId:\"v2\",distance:0.0,algorithm:\"LevDistance\"");
        // The algorithm name is parsed as an enum constant, so the spelling JaccardDistance fails
        // with the enum lookup's message.
        assertRun(runAndCollect(variant(DIR + "distances.xml", "JacardDistance", "JaccardDistance"), "ctx.rowBatchSize=2"), "FAILURE",
                "No enum constant org.gardavan.sengee.op.algor.distance.SetDistanceAlgorithm.JaccardDistance");
    }

    @Test
    void validatorsAggregateTheMetricsOfEveryFold() throws Exception {
        // Twenty rows fit in one batch, and for each metric the run reports the mean, max and min
        // taken over its folds.
        assertRun(runAndCollect(DIR + "cross-validator.xml", "ctx.rowBatchSize=20"), "FINISHED",
                "trainer:\"logit\",metric:\"accuracy\",mean:0.85,max:1.0,min:0.6", "trainer:\"logit\",metric:\"tp\",mean:2.25");
        // With leave-one-out each fold tests a single row, so a fold's accuracy is either 0 or 1,
        // which is why min drops to 0.0 while max stays 1.0.
        assertRun(runAndCollect(variant(DIR + "cross-validator.xml", "\"KFOLD\"", "\"LOO\""), "ctx.rowBatchSize=20"), "FINISHED",
                "trainer:\"logit\",metric:\"accuracy\",mean:0.8,max:1.0,min:0.0");
        assertRun(runAndCollect(DIR + "con-cross-validator.xml", "ctx.rowBatchSize=20"), "FINISHED",
                "trainer:\"logit\",metric:\"accuracy\",mean:0.85", "trainer:\"logit\",metric:\"fn\",mean:0.5");
        // The split sampling type is also an enum, and RANDOM is not one of its constants.
        assertRun(runAndCollect(variant(DIR + "cross-validator.xml", "\"LINEAR\"", "\"RANDOM\""), "ctx.rowBatchSize=20"), "FAILURE",
                "No enum constant org.gardavan.sengee.op.algor.validator.CrossValidatorDescriptor.SplitSamplingType.RANDOM");
    }

    @Test
    void predictorAppliesATrainedModel() throws Exception {
        // If all 20 rows are scored, accuracy 0.9 means 18 were predicted correctly. The run also
        // prints the prob#1 column and saves the model under the id logit.
        assertRun(runAndCollect(DIR + "predictor.xml", "ctx.rowBatchSize=20"), "FINISHED", "metric:\"tp\",value:9.0",
                "metric:\"accuracy\",value:0.9", "\"name\": \"prob#1\"", "Model saved: id=logit");
        // An empty featureName must fail the run with a message that still names x2.
        assertRun(runAndCollect(variant(DIR + "predictor.xml", "<parameter name=\"featureName\" value=\"x2\"/>",
                "<parameter name=\"featureName\" value=\"\"/>"), "ctx.rowBatchSize=20"), "FAILURE", "00000002.msg: x2");
    }

    @Test
    void timeSeriesModelsFitTheSeries() throws Exception {
        // A single batch of 120 rows holds the whole series. The assertions read fitted fields
        // from the printed AR and ARMA models, including a one-day time interval and version 1 of
        // the saved arma model.
        assertRun(runAndCollect(DIR + "time-series.xml", "ctx.rowBatchSize=120"), "FINISHED", "ARModel{name:ar, algor:Autoregressive",
                "p:2, b:0.686988", "timeInterval:+1d", "ARMAModel{name:arma", "q:1, ma:[-0.0162", "Model saved: id=arma, version=1");
        // Removing the p parameter entirely must fail the run, and the message names p.
        assertRun(runAndCollect(variant(DIR + "time-series.xml", "<parameter name=\"p\" value=\"2\"/>", ""), "ctx.rowBatchSize=120"),
                "FAILURE", "Parameter 'p' has no value!");
    }

    @Test
    void modelRepositoryGivesSavedModelsBack() throws Exception {
        // The arma and logit models are saved again here, so this test finds them whatever order
        // JUnit runs the methods in.
        assertRun(runAndCollect(DIR + "time-series.xml", "ctx.rowBatchSize=120"), "FINISHED");
        assertRun(runAndCollect(DIR + "predictor.xml", "ctx.rowBatchSize=20"), "FINISHED");
        // This saves a third model, widths, of type transformer, which the repository graph reads
        // back below.
        assertRun(runAndCollect(DIR + "model-save.xml", "ctx.rowBatchSize=5"), "FINISHED", "Model saved: id=widths, version=1, type=transformer");
        String[] run = runAndCollect(DIR + "model-repository.xml", "ctx.rowBatchSize=5");
        // The run must show binned y values alongside the ARMA model text and the prob#1 column,
        // which come from the three models saved above.
        assertRun(run, "FINISHED", "y:20.0,color:\"green\",size:\"M\",yBin:0", "y:30.0,color:\"blue\",size:\"L\",yBin:1",
                "ARMAModel{name:arma", "\"name\": \"prob#1\"");
        // Asking for an unknown model id fails, and the message shows that the lookup used version
        // latest.
        assertRun(runAndCollect(variant(DIR + "model-repository.xml", "value=\"widths\"", "value=\"nope\""), "ctx.rowBatchSize=5"), "FAILURE",
                "There is no model 'nope' of version 'latest'!");
    }
}
