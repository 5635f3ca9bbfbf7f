/*
 * Builds, from a list of simulation runs, a lookup from metric name to run id to a sample holding
 * the average, unit, standard deviation and coefficient of variation. build walks each run's
 * average round results. A metric with a numeric average becomes one entry under its own name. A
 * metric that instead parses as fault-tolerance data becomes up to two entries, keyed by its base
 * name joined through DELTA_SEPARATOR to a delta field name. Linked maps keep names and run ids in
 * first-seen order.
 */
package org.evsatix.desktop.service;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evsatix.utils.models.SimulationData;

public final class AverageMetricsIndex {

    /**
     * Public so that FilterFieldRegistry can split a delta key such as "X • throughputDelta" back
     * into its base name "X".
     */
    public static final String DELTA_SEPARATOR = " • ";

    private static final String THROUGHPUT_DELTA_FIELD = "throughputDelta";
    private static final String CONFIRMATION_LATENCY_DELTA_FIELD = "confirmationLatencyDelta";

    public static final class Sample {
        public final double average;
        public final String unit;
        public final Double standardDeviation;
        public final Double coefficientOfVariation;

        Sample(double average, String unit, Double standardDeviation, Double coefficientOfVariation) {
            this.average = average;
            this.unit = unit;
            this.standardDeviation = standardDeviation;
            this.coefficientOfVariation = coefficientOfVariation;
        }
    }

    /**
     * The outer key is a metric or delta key and the inner key is a run id; both maps keep
     * insertion order, so metricNames lists names in the order they were first seen.
     */
    private final Map<String, Map<Integer, Sample>> samplesByMetric = new LinkedHashMap<>();

    public static AverageMetricsIndex build(List<SimulationData.SimulationRun> runs) {
        AverageMetricsIndex index = new AverageMetricsIndex();
        Gson gson = new Gson();
        for (var run : runs) {
            var result = run.getSimulationResult();
            // A run with no result, or with no average list, is skipped rather than failing the
            // build.
            List<SimulationData.AverageMetric> metrics = result == null ? null : result.getAverageSimulationRoundResult();
            if (metrics == null) continue;
            for (var metric : metrics) {
                // Metrics without a plain numeric average may carry fault-tolerance deltas instead
                var ft = metric.getAverageAsDouble() == null ? metric.getAverageAsFaultTolerance(gson) : null;
                if (ft != null) {
                    index.putDelta(metric.getName(), THROUGHPUT_DELTA_FIELD, run.getRunId(), ft.getThroughputDelta());
                    index.putDelta(metric.getName(), CONFIRMATION_LATENCY_DELTA_FIELD, run.getRunId(), ft.getConfirmationLatencyDelta());
                    continue;
                }
                // A metric with neither a numeric average nor parseable fault-tolerance data adds
                // nothing to the index.
                if (metric.getAverageAsDouble() != null) {
                    // If the same name appears again for the same run, put overwrites the earlier
                    // sample.
                    index.put(metric.getName(), run.getRunId(), new Sample(
                            metric.getAverageAsDouble(),
                            metric.getUnit(),
                            metric.getStandardDeviation(),
                            metric.getCoefficientOfVariation()
                    ));
                }
            }
        }
        return index;
    }

    private void putDelta(String baseName, String field, int runId, SimulationData.AverageMetricDelta delta) {
        // A missing delta is skipped, so a fault-tolerance metric may produce only one of its two
        // keys.
        if (delta == null) return;
        put(baseName + DELTA_SEPARATOR + field, runId, new Sample(
                delta.getAverage(),
                delta.getUnit(),
                delta.getStandardDeviation(),
                delta.getCoefficientOfVariation()
        ));
    }

    private void put(String metricName, int runId, Sample sample) {
        // The inner map is created the first time a name is seen.
        samplesByMetric.computeIfAbsent(metricName, k -> new LinkedHashMap<>()).put(runId, sample);
    }

    public Set<String> metricNames() {
        // Returns the map's key set view rather than a copy.
        return samplesByMetric.keySet();
    }

    public Sample sampleFor(String metricName, int runId) {
        Map<Integer, Sample> byRun = samplesByMetric.get(metricName);
        // Returns null when the metric is unknown or when that run has no sample for it.
        return byRun == null ? null : byRun.get(runId);
    }

    public Map<Integer, Sample> samplesFor(String metricName) {
        // An unknown name gives an empty immutable map instead of null.
        return samplesByMetric.getOrDefault(metricName, Map.of());
    }
}
