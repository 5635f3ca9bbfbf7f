package org.evsatix.utils.models;

import java.util.List;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The result model of a simulation run, read and written as JSON with lower_case_with_underscores
 * names through {@link #GSON}.
 */
public final class SimulationData {

    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeSpecialFloatingPointValues()
            .setPrettyPrinting()
            .create();

    private SimulationData() {}

    /** Numeric value of a JSON element, or null when it is missing or not a number. */
    private static Double asDouble(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : null;
    }

    /** One run: ids, timing in nanoseconds, memory in MB, results and the configs it ran with. */
    public static class SimulationRun {
        public int runId;
        public int configId;
        public long startSimulationTime;
        public long stopSimulationTime;
        public long simulationTime;
        public long memoryUsed;
        public SimulationResult simulationResult;
        public AttackResult attackResult;
        public SimulationConfig inputParameters;
        public BaseConfig baseConfig;

        public int getRunId() { return runId; }
        public int getConfigId() { return configId; }
        public long getStartSimulationTime() { return startSimulationTime; }
        public long getStopSimulationTime() { return stopSimulationTime; }
        public long getSimulationTime() { return simulationTime; }
        public long getMemoryUsed() { return memoryUsed; }
        public SimulationResult getSimulationResult() { return simulationResult; }
        public AttackResult getAttackResult() { return attackResult; }
        public SimulationConfig getInputParameters() { return inputParameters; }
        public BaseConfig getBaseConfig() { return baseConfig; }
    }

    public static class SimulationResult {
        public SimulationParameters simulationParameters;
        public ThreesimSimulationParameters threesimSimulationParameters;
        public List<GeneralResult> generalResults;
        public List<AverageMetric> averageSimulationRoundResult;
        /** One list per round (Monte-Carlo). */
        public List<List<RoundMetric>> simulationRoundResults;
        /** One flat list (Single). */
        public List<RoundMetric> simulationRoundResult;

        public SimulationParameters getSimulationParameters() { return simulationParameters; }
        public ThreesimSimulationParameters getThreesimSimulationParameters() { return threesimSimulationParameters; }
        public List<GeneralResult> getGeneralResults() { return generalResults; }
        public List<AverageMetric> getAverageSimulationRoundResult() { return averageSimulationRoundResult; }
        public List<List<RoundMetric>> getSimulationRoundResults() { return simulationRoundResults; }
        public List<RoundMetric> getSimulationRoundResult() { return simulationRoundResult; }
    }

    public static class SimulationParameters {
        public int maxAllowedBlockchainLength;
        public int numberOfMonteCarloRounds;
        public int numberOfAttacker;
        public String blockchainSystemModelFilePath;

        public int getMaxAllowedBlockchainLength() { return maxAllowedBlockchainLength; }
        public int getNumberOfMonteCarloRounds() { return numberOfMonteCarloRounds; }
        public int getNumberOfAttacker() { return numberOfAttacker; }
        public String getBlockchainSystemModelFilePath() { return blockchainSystemModelFilePath; }
    }

    /** The four metric settings of the base configuration. */
    public static class ThreesimSimulationParameters {
        public double failureThroughputThreshold;
        public double shannonEntropyK;
        public double nakamotoCoefficientThreshold;
        public double reliabilityObservationTimespan;

        public double getFailureThroughputThreshold() { return failureThroughputThreshold; }
        public double getShannonEntropyK() { return shannonEntropyK; }
        public double getNakamotoCoefficientThreshold() { return nakamotoCoefficientThreshold; }
        public double getReliabilityObservationTimespan() { return reliabilityObservationTimespan; }
    }

    public static class GeneralResult {
        public String name;
        public double value;
        public String unit;

        public String getName() { return name; }
        public double getValue() { return value; }
        public String getUnit() { return unit; }
    }

    /** A metric averaged over the rounds; the average is a number, or an object for FaultTolerance. */
    public static class AverageMetric {
        public String name;
        public String unit;
        public JsonElement average;
        public Double standardDeviation;
        public Double coefficientOfVariation;

        public String getName() { return name; }
        public String getUnit() { return unit; }
        public Double getStandardDeviation() { return standardDeviation; }
        public Double getCoefficientOfVariation() { return coefficientOfVariation; }

        /** The average as a number, or null when it is not one. */
        public Double getAverageAsDouble() { return asDouble(average); }

        /** The average as fault-tolerance deltas, or null when it is not an object. */
        public FaultTolerance getAverageAsFaultTolerance(Gson gson) {
            return average != null && average.isJsonObject() ? gson.fromJson(average, FaultTolerance.class) : null;
        }
    }

    /** The change when the strongest node fails. */
    public static class FaultTolerance {
        @SerializedName("throughput_delta") public AverageMetricDelta throughputDelta;
        @SerializedName("confirmation_latency_delta") public AverageMetricDelta confirmationLatencyDelta;

        public AverageMetricDelta getThroughputDelta() { return throughputDelta; }
        public AverageMetricDelta getConfirmationLatencyDelta() { return confirmationLatencyDelta; }
    }

    public static class AverageMetricDelta {
        @SerializedName("average") public double average;
        @SerializedName("unit") public String unit;
        @SerializedName("standard_deviation") public Double standardDeviation;
        @SerializedName("coefficient_of_variation") public Double coefficientOfVariation;

        public double getAverage() { return average; }
        public String getUnit() { return unit; }
        public Double getStandardDeviation() { return standardDeviation; }
        public Double getCoefficientOfVariation() { return coefficientOfVariation; }
    }

    /** One metric of one round; the value is a number, or an object for FaultTolerance. */
    public static class RoundMetric {
        public String name;
        public String unit;
        public JsonElement value;

        public String getName() { return name; }
        public String getUnit() { return unit; }
        /** The value as a number, or null when it is not one. */
        public Double getValueAsDouble() { return asDouble(value); }
    }

    /** ATTACK mode only: the outcome of a single run, or the round counts of a Monte-Carlo run. */
    public static class AttackResult {
        public String singleOutcome;
        public Integer attackerWonRounds;
        public Integer systemWonRounds;
        public Integer unambiguousRounds;

        public String getSingleOutcome() { return singleOutcome; }
        public Integer getAttackerWonRounds() { return attackerWonRounds; }
        public Integer getSystemWonRounds() { return systemWonRounds; }
        public Integer getUnambiguousRounds() { return unambiguousRounds; }
    }
}
