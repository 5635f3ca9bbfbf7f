package org.evsatix.utils.models;

/**
 * Settings shared by every simulation of a group. A new instance holds the defaults that "New"
 * resets the configuration screen to.
 */
public class BaseConfig {
    /** "Single" or "Monte-Carlo". */
    public String simulationType = "Monte-Carlo";
    public int maxAllowedBlockchainLength = 30;
    public int numberOfMonteCarloRounds = 100;
    public String blockchainSystemModelFilePath = "";

    public double failureThroughputThreshold = 1.0;
    public double shannonEntropyK = 1.0;
    public double nakamotoCoefficientThreshold = 50.0;
    public double reliabilityObservationTimespan = 24.0;
}
