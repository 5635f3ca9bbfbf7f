/*
 * Runs ParetoAnalyzer.analyze once over the runs and keys the resulting points by run id, so that
 * filter fields can look up one run's scores directly.
 */
package org.evsatix.desktop.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.evsatix.core.analysis.ParetoAnalyzer;
import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.utils.models.SimulationData;

public final class ParetoScoresIndex {

    private final Map<Integer, ParetoPoint> pointsByRunId;

    private ParetoScoresIndex(Map<Integer, ParetoPoint> pointsByRunId) {
        this.pointsByRunId = pointsByRunId;
    }

    public static ParetoScoresIndex build(List<SimulationData.SimulationRun> runs) {
        List<ParetoPoint> points = ParetoAnalyzer.analyze(runs);
        // Collectors.toMap throws IllegalStateException if two points share a run id.
        Map<Integer, ParetoPoint> byRunId = points.stream()
                .collect(Collectors.toMap(ParetoPoint::runId, p -> p));
        return new ParetoScoresIndex(byRunId);
    }

    public ParetoPoint forRun(int runId) {
        // Returns null for a run the analyzer produced no point for.
        return pointsByRunId.get(runId);
    }

    public boolean isEmpty() {
        return pointsByRunId.isEmpty();
    }
}
