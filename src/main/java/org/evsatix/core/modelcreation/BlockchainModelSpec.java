package org.evsatix.core.modelcreation;

/**
 * What {@link BlockchainModelBuilder} generates: plain fields, each with a default.
 */
public class BlockchainModelSpec {

    /** Name of the blockchain system. */
    public String name = "Net";

    /** Number of nodes. */
    public int nodeCount = 10;

    /**
     * How concentrated hash power is: node i (from 0) gets a share proportional to
     * 1 / (i + 1)^hashPowerSkew, so 0 means equal shares. Shares are in percent of the total.
     */
    public double hashPowerSkew = 0.0;

    /** Number of attacker nodes; the strongest nodes are the attackers. */
    public int attackerCount = 0;

    /** Each node is linked to this many following nodes on a ring. */
    public int linksPerNode = 2;

    /** Mean time between blocks in s. */
    public double blockCreationInterval = 10.0;

    /** Largest block size in MB. */
    public double maxBlockSize = 1.0;

    /** Bandwidth of every link in Mbit/s. */
    public double bandwidth = 100.0;

    /** Latency of every link in ms. */
    public double latency = 50.0;
}
