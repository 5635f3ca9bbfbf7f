package org.evsatix.core.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evsatix.utils.models.SimulationData;

/**
 * Places the runs of a group in the trilemma space and finds the Pareto front.
 *
 * <p>Each selected metric's average is scaled to 0..1 across the runs that report it (a metric
 * where lower is better is inverted, so 1 is always best; a metric equal in every run scores 1).
 * An axis score is the mean of the run's scaled metrics of that axis, or 0 when it has none.
 */
public final class ParetoAnalyzer {

    private ParetoAnalyzer() {}

    /** Analyses the runs with every registered metric. */
    public static List<ParetoPoint> analyze(List<SimulationData.SimulationRun> runs) {
        return analyze(runs, ParetoSelection.all());
    }

    /**
     * One point per run that has numeric averages, in run order. A point is Pareto-optimal when no
     * other point is at least as good on all three axes and better on one.
     */
    public static List<ParetoPoint> analyze(List<SimulationData.SimulationRun> runs, ParetoSelection selection) {
        // Numeric averages of each run that has any, by metric name.
        Map<Integer, Map<String, Double>> averagesByRun = new LinkedHashMap<>();
        for (SimulationData.SimulationRun run : runs) {
            Map<String, Double> averages = numericAverages(run);
            if (!averages.isEmpty()) averagesByRun.put(run.getRunId(), averages);
        }

        Map<Integer, double[]> scores = new LinkedHashMap<>();
        for (Integer runId : averagesByRun.keySet()) scores.put(runId, new double[3]);
        for (TrilemmaAxis axis : TrilemmaAxis.values()) {
            Map<Integer, double[]> sumAndCount = new HashMap<>();
            for (String metric : selection.metricsFor(axis)) {
                boolean higherIsBetter = TrilemmaMetricRegistry.forName(metric)
                        .map(TrilemmaMetricRegistry.MetricInfo::higherIsBetter).orElse(true);
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                for (Map<String, Double> averages : averagesByRun.values()) {
                    Double v = averages.get(metric);
                    if (v == null) continue;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                for (Map.Entry<Integer, Map<String, Double>> e : averagesByRun.entrySet()) {
                    Double v = e.getValue().get(metric);
                    if (v == null) continue;
                    double scaled = max > min ? (higherIsBetter ? v - min : max - v) / (max - min) : 1.0;
                    double[] acc = sumAndCount.computeIfAbsent(e.getKey(), k -> new double[2]);
                    acc[0] += scaled;
                    acc[1]++;
                }
            }
            for (Map.Entry<Integer, double[]> e : sumAndCount.entrySet())
                scores.get(e.getKey())[axis.ordinal()] = e.getValue()[0] / e.getValue()[1];
        }

        List<ParetoPoint> points = new ArrayList<>();
        for (Map.Entry<Integer, double[]> e : scores.entrySet()) {
            double[] s = e.getValue();
            boolean dominated = false;
            boolean dominatesAny = false;
            for (Map.Entry<Integer, double[]> other : scores.entrySet()) {
                if (other.getKey().equals(e.getKey())) continue;
                if (dominates(other.getValue(), s)) dominated = true;
                if (dominates(s, other.getValue())) dominatesAny = true;
            }
            points.add(new ParetoPoint(e.getKey(), s[0], s[1], s[2], !dominated, dominatesAny));
        }
        return points;
    }

    /** Whether a is at least as good as b on every axis and better on one. */
    private static boolean dominates(double[] a, double[] b) {
        boolean better = false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] < b[i]) return false;
            if (a[i] > b[i]) better = true;
        }
        return better;
    }

    private static Map<String, Double> numericAverages(SimulationData.SimulationRun run) {
        Map<String, Double> averages = new HashMap<>();
        SimulationData.SimulationResult result = run.getSimulationResult();
        if (result == null || result.getAverageSimulationRoundResult() == null) return averages;
        for (SimulationData.AverageMetric metric : result.getAverageSimulationRoundResult()) {
            Double v = metric.getAverageAsDouble();
            if (v != null) averages.put(metric.getName(), v);
        }
        return averages;
    }
}
