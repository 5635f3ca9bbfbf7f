/*
 * Checks ParetoAnalyzer on hand-built runs that carry only average metrics. The tests cover how
 * each metric is scaled to 0..1 across the runs, how axis scores combine, which runs count as
 * Pareto-optimal or dominating, and which runs get no point. Values are rounded to four places so
 * that results such as 2/3 compare exactly.
 */
package org.evsatix.core.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.evsatix.utils.models.SimulationData.AverageMetric;
import org.evsatix.utils.models.SimulationData.SimulationResult;
import org.evsatix.utils.models.SimulationData.SimulationRun;
import org.junit.jupiter.api.Test;

class ParetoAnalyzerTest {

    /**
     * The averages are JSON numbers, the form getAverageAsDouble reads; all other run fields keep
     * their defaults.
     */
    static SimulationRun run(int id, Map<String, Double> averages) {
        SimulationRun run = new SimulationRun();
        run.runId = id;
        run.simulationResult = new SimulationResult();
        run.simulationResult.averageSimulationRoundResult = new ArrayList<>();
        averages.forEach((name, value) -> {
            AverageMetric m = new AverageMetric();
            m.name = name;
            m.average = new JsonPrimitive(value);
            run.simulationResult.averageSimulationRoundResult.add(m);
        });
        return run;
    }

    /**
     * For example, 0.66666... times 1e4 rounds to 6667, giving 0.6667.
     */
    private static List<Double> rounded(List<ParetoPoint> points, ToDoubleFunction<ParetoPoint> axis) {
        return points.stream().map(p -> Math.round(axis.applyAsDouble(p) * 1e4) / 1e4).toList();
    }

    /**
     * The names go into the third list and the first two stay empty; the assertions read the
     * result on the scalability axis.
     */
    private static ParetoSelection scalability(String... metrics) {
        return new ParetoSelection(List.of(), List.of(), List.of(metrics));
    }

    @Test
    void scalesEachSelectedMetricAcrossTheRunsAndInvertsLowerIsBetter() {
        List<SimulationRun> runs = List.of(
                run(1, Map.of("Throughput", 2.0, "ConfirmationLatency", 10.0, "Security", 0.9)),
                run(2, Map.of("Throughput", 4.0, "ConfirmationLatency", 40.0, "Security", 0.9)),
                run(3, Map.of("Throughput", 10.0, "ConfirmationLatency", 20.0, "Security", 0.9)));

        // Throughput 2, 4, 10 spans 8: (2-2)/8 = 0, (4-2)/8 = 0.25, (10-2)/8 = 1.
        assertEquals(List.of(0.0, 0.25, 1.0),
                rounded(ParetoAnalyzer.analyze(runs, scalability("Throughput")), ParetoPoint::scalability));
        // Latency is lower-is-better, so 10, 40, 20 give (40-10)/30 = 1, then 0, then (40-20)/30 =
        // 0.6667.
        assertEquals(List.of(1.0, 0.0, 0.6667),
                rounded(ParetoAnalyzer.analyze(runs, scalability("ConfirmationLatency")), ParetoPoint::scalability));
        // A metric equal in every run scores 1, whichever way is better.
        assertEquals(List.of(1.0), rounded(ParetoAnalyzer.analyze(runs.subList(0, 1),
                scalability("ConfirmationLatency")), ParetoPoint::scalability));
        // The axis is the mean of its metrics; an axis with no selected metric scores 0;
        // a metric that is not selected does not count.
        List<ParetoPoint> all = ParetoAnalyzer.analyze(runs);
        // Worked: (0+1)/2 = 0.5, (0.25+0)/2 = 0.125, (1+0.6667)/2 = 0.8333.
        assertEquals(List.of(0.5, 0.125, 0.8333), rounded(all, ParetoPoint::scalability));
        assertEquals(List.of(1.0, 1.0, 1.0), rounded(all, ParetoPoint::security));
        assertEquals(List.of(0.0, 0.0, 0.0), rounded(all, ParetoPoint::decentralization));
    }

    @Test
    void paretoStatusFollowsThreeAxisDominance() {
        List<ParetoPoint> points = ParetoAnalyzer.analyze(List.of(
                run(1, Map.of("ShannonEntropy", 3.0, "Security", 0.9, "Throughput", 5.0)),
                run(2, Map.of("ShannonEntropy", 2.0, "Security", 0.8, "Throughput", 5.0)),
                run(3, Map.of("ShannonEntropy", 1.0, "Security", 0.7, "Throughput", 4.0)),
                run(4, Map.of("ShannonEntropy", 1.0, "Security", 0.7, "Throughput", 9.0)),
                run(5, Map.of("ShannonEntropy", 3.0, "Security", 0.9, "Throughput", 5.0))));
        // 1 and 5 are equal (neither dominates the other); 4 trades the two others for throughput.
        assertEquals(List.of(true, false, false, true, true),
                points.stream().map(ParetoPoint::paretoOptimal).toList());
        // Run 3 is the only run that dominates nothing: run 4 equals it on entropy and security
        // and has more throughput, and run 2 beats it on all three.
        assertEquals(List.of(true, true, false, true, true),
                points.stream().map(ParetoPoint::dominatesAny).toList());
    }

    @Test
    void runsWithoutNumericAveragesGetNoPointAndMissingMetricsDoNotCount() {
        // Run 7 has no simulation result, and run 8 has only a FaultTolerance average that is an
        // object, so neither run has a numeric metric.
        SimulationRun noResult = new SimulationRun();
        noResult.runId = 7;
        SimulationRun faultToleranceOnly = run(8, Map.of());
        AverageMetric ft = new AverageMetric();
        ft.name = "FaultTolerance";
        ft.average = JsonParser.parseString("{\"throughput_delta\":{\"average\":1}}");
        faultToleranceOnly.simulationResult.averageSimulationRoundResult.add(ft);

        List<ParetoPoint> points = ParetoAnalyzer.analyze(List.of(noResult,
                run(1, Map.of("Throughput", 2.0, "ConfirmationLatency", 30.0)),
                faultToleranceOnly,
                run(2, Map.of("Throughput", 4.0)),
                run(3, Map.of("ConfirmationLatency", 10.0))));

        assertEquals(List.of(1, 2, 3), points.stream().map(ParetoPoint::runId).toList());
        // Each metric is scaled over the runs that have it. Throughput 2, 4 scores runs 1 and 2 as
        // 0 and 1, and latency 30, 10 scores runs 1 and 3 as 0 and 1. A missing metric is left out
        // of the mean rather than counted as 0.
        assertEquals(List.of(0.0, 1.0, 1.0), rounded(points, ParetoPoint::scalability));
        assertTrue(points.get(1).paretoOptimal() && points.get(2).paretoOptimal());
        // Run 1 is expected to be dominated, since its scalability of 0 is below the 1 of runs 2
        // and 3.
        assertFalse(points.get(0).paretoOptimal());
        // When no run has a numeric average, there are no points at all.
        assertTrue(ParetoAnalyzer.analyze(List.of(noResult, faultToleranceOnly)).isEmpty());
    }
}
