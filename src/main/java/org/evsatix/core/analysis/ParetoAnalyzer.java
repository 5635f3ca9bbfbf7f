package org.evsatix.core.analysis;

import java.util.List;

import org.evsatix.utils.models.SimulationData;

// SKELETON: filled by the analysis issue.
public final class ParetoAnalyzer {
    public static List<ParetoPoint> analyze(List<SimulationData.SimulationRun> runs) { return List.of(); }
    public static List<ParetoPoint> analyze(List<SimulationData.SimulationRun> runs, ParetoSelection selection) { return List.of(); }
}
