package org.evsatix.utils.models;

/**
 * One row of the simulation table: the model parameters of one simulation of a group.
 */
public class SimulationConfig {
    public int configId = 1;
    public double hnode;
    public double hlink;
    public double blockCreationInterval = 10.0;
    public double hashrateConcentration = 0.5;
    public int validatorCount = 1;
    public int maxBlockSize = 1;
    public int inboundConnections = 8;
    public int outboundConnections = 8;
    public int numberOfAttackers;
    /** The model file a run used; set by the simulation, not part of the table. */
    public String blockchainSystemModelFilePath;

    /** A field-by-field copy. */
    public SimulationConfig copy() {
        SimulationConfig c = new SimulationConfig();
        c.configId = configId;
        c.hnode = hnode;
        c.hlink = hlink;
        c.blockCreationInterval = blockCreationInterval;
        c.hashrateConcentration = hashrateConcentration;
        c.validatorCount = validatorCount;
        c.maxBlockSize = maxBlockSize;
        c.inboundConnections = inboundConnections;
        c.outboundConnections = outboundConnections;
        c.numberOfAttackers = numberOfAttackers;
        c.blockchainSystemModelFilePath = blockchainSystemModelFilePath;
        return c;
    }
}
