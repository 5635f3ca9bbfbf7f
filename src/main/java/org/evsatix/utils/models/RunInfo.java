package org.evsatix.utils.models;

/** State of one run of a simulation group; written by the simulation thread. */
public class RunInfo {
    public final int runId;
    public final SimulationConfig config;
    public volatile RunStatus status = RunStatus.PENDING;
    public volatile String errorMessage;
    public volatile String resultFilePath;

    public RunInfo(int runId, SimulationConfig config) {
        this.runId = runId;
        this.config = config;
    }
}
