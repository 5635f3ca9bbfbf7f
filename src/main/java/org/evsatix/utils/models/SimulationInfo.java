package org.evsatix.utils.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** State and results of one simulation group; written by the simulation thread. */
public class SimulationInfo {
    public final int simulationId;
    public final SimulationMode mode;
    public final List<RunInfo> runs;
    /** Results of the finished runs, in the order they finished; never null. */
    public final List<SimulationData.SimulationRun> results = new CopyOnWriteArrayList<>();
    public volatile RunStatus status = RunStatus.PENDING;
    public volatile String errorMessage;

    public SimulationInfo(int simulationId, SimulationMode mode, List<RunInfo> runs) {
        this.simulationId = simulationId;
        this.mode = mode;
        this.runs = runs;
    }

    /** True when some run ended with an error. */
    public boolean hasErrors() {
        return runs.stream().anyMatch(r -> r.status == RunStatus.ERROR);
    }
}
