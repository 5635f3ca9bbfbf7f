/*
 * Turns a simulation run, its attack result, its input configuration and its base configuration
 * into label-to-text maps, one per Properties table. Each builder works on its own and returns a
 * new LinkedHashMap, so rows come out in the order they are put. Threshold and configuration
 * values go through Formatting.num, paths and names go through Formatting.safe, durations go
 * through formatNanos, and counts use String.valueOf. Null arguments or missing nested objects
 * give fewer rows or an empty map, except in overviewRows, which reads from run before any null
 * check.
 */
package org.evsatix.desktop.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;

/**
 * Builds grouped {@code key -> value} maps of a simulation run's properties for the four Properties
 * tables (Overview / Attack / Inputs / Base).
 */
public final class RunPropertyTables {

    private RunPropertyTables() {}

    /** Build the "Overview" map. */
    public static Map<String, String> overviewRows(SimulationData.SimulationRun run) {
        // LinkedHashMap keeps insertion order, which fixes the row order of the table.
        Map<String, String> v = new LinkedHashMap<>();
        v.put("Simulation ID", String.valueOf(run.getRunId()));
        v.put("Config ID", String.valueOf(run.getConfigId()));
        // Start and stop are shown as raw nanosecond values, and only the elapsed simulation time
        // is formatted.
        v.put("Start (ns)", String.valueOf(run.getStartSimulationTime()));
        v.put("Stop (ns)", String.valueOf(run.getStopSimulationTime()));
        v.put("Simulation time", Formatting.formatNanos(run.getSimulationTime()));
        // The value gets a fixed MB suffix without any conversion, so 512 shows as "512 MB".
        v.put("Memory used", run.getMemoryUsed() + " MB");

        // A run without a result ends after the six general rows. Each parameter block below is
        // also skipped on its own when it is null.
        SimulationData.SimulationResult result = run.getSimulationResult();
        if (result != null) {
            SimulationData.SimulationParameters sp = result.getSimulationParameters();
            if (sp != null) {
                v.put("Max blockchain length", String.valueOf(sp.getMaxAllowedBlockchainLength()));
                v.put("Monte-Carlo rounds", String.valueOf(sp.getNumberOfMonteCarloRounds()));
                v.put("Number of attackers", String.valueOf(sp.getNumberOfAttacker()));
                // Model path appears in the Overview, Inputs and Base maps, and each reads it from
                // its own source object.
                v.put("Model path", Formatting.safe(sp.getBlockchainSystemModelFilePath()));
            }
            SimulationData.ThreesimSimulationParameters ts = result.getThreesimSimulationParameters();
            if (ts != null) {
                // These threshold keys match those in baseRows, so one label can show in two
                // tables with values from different sources.
                v.put("Failure throughput threshold", Formatting.num(ts.getFailureThroughputThreshold()));
                v.put("Shannon entropy K", Formatting.num(ts.getShannonEntropyK()));
                v.put("Nakamoto coefficient threshold", Formatting.num(ts.getNakamotoCoefficientThreshold()));
                v.put("Reliability observation timespan", Formatting.num(ts.getReliabilityObservationTimespan()));
            }
        }
        return v;
    }

    /** Build the "Attack" map. */
    public static Map<String, String> attackRows(SimulationData.AttackResult attack) {
        Map<String, String> v = new LinkedHashMap<>();
        // A null attack result gives an empty map. Each count below is added only when its boxed
        // value is present, so a partial result shows just the known rows.
        if (attack != null) {
            if (attack.getSingleOutcome() != null) {
                v.put("Outcome (single simulation)", attack.getSingleOutcome());
            }
            if (attack.getAttackerWonRounds() != null) {
                v.put("Attacker won rounds", String.valueOf(attack.getAttackerWonRounds()));
            }
            if (attack.getSystemWonRounds() != null) {
                v.put("System won rounds", String.valueOf(attack.getSystemWonRounds()));
            }
            if (attack.getUnambiguousRounds() != null) {
                v.put("Unambiguous rounds", String.valueOf(attack.getUnambiguousRounds()));
            }
        }
        return v;
    }

    /** Build the "Inputs" map. */
    public static Map<String, String> inputRows(SimulationConfig config) {
        Map<String, String> v = new LinkedHashMap<>();
        // Returning an empty map for a missing config spares callers a null check.
        if (config == null) {
            return v;
        }
        // The config values are read as public fields, not through getters.
        v.put("Config ID", String.valueOf(config.configId));
        v.put("Hnode", Formatting.num(config.hnode));
        v.put("Hlink", Formatting.num(config.hlink));
        v.put("Block creation interval", Formatting.num(config.blockCreationInterval));
        v.put("Hashrate concentration", Formatting.num(config.hashrateConcentration));
        // The counts from here down are shown with String.valueOf, not Formatting.num.
        v.put("Max block size", String.valueOf(config.maxBlockSize));
        v.put("Inbound connections", String.valueOf(config.inboundConnections));
        v.put("Outbound connections", String.valueOf(config.outboundConnections));
        v.put("Number of attackers", String.valueOf(config.numberOfAttackers));
        v.put("Validator count", String.valueOf(config.validatorCount));
        v.put("Model path", Formatting.safe(config.blockchainSystemModelFilePath));
        return v;
    }

    /** Build the "Base" map. */
    public static Map<String, String> baseRows(BaseConfig base) {
        Map<String, String> v = new LinkedHashMap<>();
        // Gives the same empty map as inputRows when no base config exists.
        if (base == null) {
            return v;
        }
        // Simulation type passes through Formatting.safe, like the model path below.
        v.put("Simulation type", Formatting.safe(base.simulationType));
        v.put("Max allowed blockchain length", String.valueOf(base.maxAllowedBlockchainLength));
        v.put("Number of Monte-Carlo rounds", String.valueOf(base.numberOfMonteCarloRounds));
        v.put("Model path", Formatting.safe(base.blockchainSystemModelFilePath));
        v.put("Failure throughput threshold", Formatting.num(base.failureThroughputThreshold));
        v.put("Shannon entropy K", Formatting.num(base.shannonEntropyK));
        v.put("Nakamoto coefficient threshold", Formatting.num(base.nakamotoCoefficientThreshold));
        v.put("Reliability observation timespan", Formatting.num(base.reliabilityObservationTimespan));
        return v;
    }

}
