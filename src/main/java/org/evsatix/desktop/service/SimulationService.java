/*
 * Process-wide singleton that holds the most recently submitted list of simulation configs, so
 * that one part of the application can pass configs to another.
 */
package org.evsatix.desktop.service;

import java.util.List;

import org.evsatix.utils.models.SimulationConfig;

public class SimulationService {
    private static final SimulationService INSTANCE = new SimulationService();

    public static SimulationService getInstance() {
        return INSTANCE;
    }

    private List<SimulationConfig> configs;

    public void submit(List<SimulationConfig> configs) {
        // Each submit replaces the previous list; getConfigs returns null until the first submit.
        this.configs = configs;
    }

    public List<SimulationConfig> getConfigs() {
        return configs;
    }
}
