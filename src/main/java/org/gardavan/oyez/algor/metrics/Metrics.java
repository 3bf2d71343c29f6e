/*
 * Maps metric names to shared metric objects and scores data by name. A static initializer fills
 * three name-keyed maps once, when the class is first used: regression metrics for double truth
 * and predictions, label metrics for int truth and predictions, and probabilistic metrics for int
 * truth with one double per sample. Each static score overload picks its map from the argument
 * types, looks the name up and delegates, so the same name can mean a different metric depending
 * on which overload is called. An unknown name ends in an IllegalArgumentException that quotes it,
 * except in the posterior-matrix overload, which does no lookup.
 */
package org.gardavan.oyez.algor.metrics;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.oyez.algor.metric.NominalLabelMetric;
import org.gardavan.oyez.algor.metric.classification.AUCMetric;
import org.gardavan.oyez.algor.metric.classification.AccuracyMetric;
import org.gardavan.oyez.algor.metric.classification.ClassificationErrorMetric;
import org.gardavan.oyez.algor.metric.classification.ClassificationMetric;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;
import org.gardavan.oyez.algor.metric.classification.CrossEntropyMetric;
import org.gardavan.oyez.algor.metric.classification.FMetric;
import org.gardavan.oyez.algor.metric.classification.FalloutMetric;
import org.gardavan.oyez.algor.metric.classification.KappaMetric;
import org.gardavan.oyez.algor.metric.classification.LiftMetric;
import org.gardavan.oyez.algor.metric.classification.LogLossMetric;
import org.gardavan.oyez.algor.metric.classification.MatthewsCorrelationMetric;
import org.gardavan.oyez.algor.metric.classification.NpvMetric;
import org.gardavan.oyez.algor.metric.classification.PpvMetric;
import org.gardavan.oyez.algor.metric.classification.PrecisionMetric;
import org.gardavan.oyez.algor.metric.classification.ProbabilisticClassificationMetric;
import org.gardavan.oyez.algor.metric.classification.PsepMetric;
import org.gardavan.oyez.algor.metric.classification.RecallMetric;
import org.gardavan.oyez.algor.metric.classification.SensitivityMetric;
import org.gardavan.oyez.algor.metric.classification.SpecificityMetric;
import org.gardavan.oyez.algor.metric.classification.YoudenMetric;
import org.gardavan.oyez.algor.metric.clustering.AdjustedMutualInformationMetric;
import org.gardavan.oyez.algor.metric.clustering.AdjustedRandIndexMetric;
import org.gardavan.oyez.algor.metric.clustering.FowlkesMallowsIndexMetric;
import org.gardavan.oyez.algor.metric.clustering.MutualInformationMetric;
import org.gardavan.oyez.algor.metric.clustering.NormalizedMutualInformationMetric;
import org.gardavan.oyez.algor.metric.clustering.RandIndexMetric;
import org.gardavan.oyez.algor.metric.complex.KendallMetric;
import org.gardavan.oyez.algor.metric.complex.SpearmanMetric;
import org.gardavan.oyez.algor.metric.regression.AeMetric;
import org.gardavan.oyez.algor.metric.regression.CorrMetric;
import org.gardavan.oyez.algor.metric.regression.LmreMetric;
import org.gardavan.oyez.algor.metric.regression.MaeMetric;
import org.gardavan.oyez.algor.metric.regression.MreMetric;
import org.gardavan.oyez.algor.metric.regression.MseMetric;
import org.gardavan.oyez.algor.metric.regression.NmaeMetric;
import org.gardavan.oyez.algor.metric.regression.PredMeanMetric;
import org.gardavan.oyez.algor.metric.regression.R2Metric;
import org.gardavan.oyez.algor.metric.regression.ReMetric;
import org.gardavan.oyez.algor.metric.regression.RegressionMetric;
import org.gardavan.oyez.algor.metric.regression.RmseMetric;
import org.gardavan.oyez.algor.metric.regression.RrseMetric;
import org.gardavan.oyez.algor.metric.regression.RssMetric;
import org.gardavan.oyez.algor.metric.regression.ScorrMetric;
import org.gardavan.oyez.algor.metric.regression.SdMetric;
import org.gardavan.oyez.algor.metric.regression.SeMetric;
import org.gardavan.oyez.algor.metric.regression.SmreMetric;

/**
 * Only static members are declared here; being abstract, the class cannot be instantiated, and the
 * protected maps stay reachable from subclasses and from this package.
 */
public abstract class Metrics {
    /**
     * Name to metric for double-valued truth and prediction; each entry is a single instance
     * reused by every call, so metric classes must keep no per-call state.
     */
    protected static Map<String, RegressionMetric> regressionMetricMap = new HashMap<String, RegressionMetric>();
    /**
     * Name to metric for int labels, holding classification, rank-correlation and clustering
     * metrics; the confusion-matrix overload reads it too.
     */
    protected static Map<String, NominalLabelMetric> labelMetricMap = new HashMap<String, NominalLabelMetric>();
    /**
     * Name to metric for int truth paired with one double per sample, read only by the probability
     * overload.
     */
    protected static Map<String, ProbabilisticClassificationMetric> probMetricMap = new HashMap<String, ProbabilisticClassificationMetric>();
    /**
     * Single cross-entropy instance used by the posterior-matrix overload, whatever name is
     * passed.
     */
    protected static CrossEntropyMetric crossEntropyMetric = new CrossEntropyMetric();

    static {
        // Keys are exact, case-sensitive strings, so callers must match spellings such as predMean
        // or logLoss exactly; putting the same key twice keeps only the later metric.
        regressionMetricMap.put("ae", new AeMetric());
        regressionMetricMap.put("re", new ReMetric());
        regressionMetricMap.put("mse", new MseMetric());
        regressionMetricMap.put("rmse", new RmseMetric());
        regressionMetricMap.put("mae", new MaeMetric());
        regressionMetricMap.put("rss", new RssMetric());
        regressionMetricMap.put("r2", new R2Metric());
        regressionMetricMap.put("mre", new MreMetric());
        regressionMetricMap.put("lmre", new LmreMetric());
        regressionMetricMap.put("smre", new SmreMetric());
        regressionMetricMap.put("nmae", new NmaeMetric());
        regressionMetricMap.put("rrse", new RrseMetric());
        regressionMetricMap.put("se", new SeMetric());
        regressionMetricMap.put("sd", new SdMetric());
        regressionMetricMap.put("predMean",
                new PredMeanMetric());
        regressionMetricMap.put("corr", new CorrMetric());
        regressionMetricMap.put("scorr", new ScorrMetric());
        // The rank correlations are registered here and again in the label map under the same
        // names as separate instances; which one runs depends on whether the caller passes double
        // or int arrays.
        regressionMetricMap.put(SpearmanMetric.METRIC_NAME, new SpearmanMetric());
        regressionMetricMap.put(KendallMetric.METRIC_NAME, new KendallMetric());

        labelMetricMap.put("accuracy", new AccuracyMetric());
        labelMetricMap.put("classificationError",
                new ClassificationErrorMetric());
        labelMetricMap.put("precision",
                new PrecisionMetric());
        labelMetricMap.put("recall", new RecallMetric());
        labelMetricMap.put("sensitivity",
                new SensitivityMetric());
        labelMetricMap.put("specificity",
                new SpecificityMetric());
        labelMetricMap.put("lift", new LiftMetric());
        labelMetricMap.put("fallout",
                new FalloutMetric());
        labelMetricMap.put("kappa", new KappaMetric());
        labelMetricMap.put("matthewsCorrelation",
                new MatthewsCorrelationMetric());
        labelMetricMap.put("youden", new YoudenMetric());
        labelMetricMap.put("ppv", new PpvMetric());
        labelMetricMap.put("npv", new NpvMetric());
        labelMetricMap.put("psep",
                new PsepMetric());
        labelMetricMap.put("f1", new FMetric());
        labelMetricMap.put(SpearmanMetric.METRIC_NAME,
                new SpearmanMetric());
        labelMetricMap.put(KendallMetric.METRIC_NAME, new KendallMetric());
        // Clustering entries use each class's METRIC_NAME constant, so renaming a constant changes
        // the name callers must pass.
        labelMetricMap.put(RandIndexMetric.METRIC_NAME, new RandIndexMetric());
        labelMetricMap.put(AdjustedRandIndexMetric.METRIC_NAME,
                new AdjustedRandIndexMetric());
        labelMetricMap.put(MutualInformationMetric.METRIC_NAME,
                new MutualInformationMetric());
        labelMetricMap.put(NormalizedMutualInformationMetric.METRIC_NAME,
                new NormalizedMutualInformationMetric());
        labelMetricMap.put(AdjustedMutualInformationMetric.METRIC_NAME,
                new AdjustedMutualInformationMetric());
        labelMetricMap.put(FowlkesMallowsIndexMetric.METRIC_NAME,
                new FowlkesMallowsIndexMetric());

        // Probability metrics sit in their own map, so a name like auc is unknown to the
        // int-prediction and regression overloads.
        probMetricMap.put("auc", new AUCMetric());
        probMetricMap.put("logLoss", new LogLossMetric());
    }

    /**
     * Scores int predictions against int truth with any entry of the label map, including the
     * clustering and rank-correlation ones; null or length checks, if any, happen inside the
     * chosen metric.
     */
    public static double score(String metric, int[] truth, int[] prediction) {
        NominalLabelMetric algorMetric = labelMetricMap.get(metric);
        if (algorMetric == null) {
            throw new IllegalArgumentException(
                    String.format("There is no metric named '%s'!", metric));
        }
        return algorMetric.score(truth, prediction);
    }

    /**
     * Scores a precomputed confusion matrix: the name must be in the label map and the metric must
     * also be a ClassificationMetric; for kendall or spearman that check passes, but their
     * score(ConfusionMatrix) then throws UnsupportedOperationException.
     */
    public static double score(String metric, ConfusionMatrix matrix) {
        NominalLabelMetric algorMetric = labelMetricMap.get(metric);
        if (algorMetric == null) {
            throw new IllegalArgumentException(
                    String.format("There is no metric named '%s'!", metric));
        }
        if (algorMetric instanceof ClassificationMetric) {
            return ((ClassificationMetric) algorMetric).score(matrix);
        }
        else {
            // A registered label metric that cannot read a confusion matrix gets the same message
            // as an unknown name.
            throw new IllegalArgumentException(
                    String.format("There is no metric named '%s'!", metric));
        }
    }

    /**
     * Scores one probability per sample against int truth, for example auc or logLoss; names from
     * the other maps are rejected here.
     */
    public static double score(String metric, int[] truth, double[] probability) {
        ProbabilisticClassificationMetric algorMetric = probMetricMap
                .get(metric);
        if (algorMetric == null) {
            throw new IllegalArgumentException(
                    String.format("There is no metric named '%s'!", metric));
        }
        return algorMetric.score(truth, probability);
    }

    /**
     * Scores double predictions with a regression metric; passing spearman or kendall here reaches
     * the double-array score of those classes.
     */
    public static double score(String metric, double[] truth,
            double[] prediction) {
        RegressionMetric algorMetric = regressionMetricMap.get(metric);
        if (algorMetric == null) {
            throw new IllegalArgumentException(
                    String.format("There is no metric named '%s'!", metric));
        }
        return algorMetric.score(truth, prediction);
    }

    /**
     * No lookup happens here: the metric name is never read and every call goes to cross-entropy,
     * so an unrecognized name raises no error.
     */
    public static double score(String metric, int[] truth, double[][] posteriori) {
        return crossEntropyMetric.score(truth, posteriori);
    }
}
