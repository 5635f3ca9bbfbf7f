package org.evsatix.core.simulation;

import java.util.List;

import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.models.SimulationMode;

// SKELETON: filled by the simulation issue.
public class SimulationHandler implements IEvsaTix {
    public int submit(List<SimulationConfig> configs, BaseConfig base, String modelPath, SimulationMode mode) {
        throw new UnsupportedOperationException("TODO");
    }
    @Override public SimulationInfo getSimulation(int id) { return null; }
    @Override public void cancelSimulation(int id) {}
    @Override public void shutdown() {}
}
