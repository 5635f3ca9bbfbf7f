/*
 * Holds the shared FieldMetadata constants for the numeric form fields, each built with
 * FieldMetadata.of in the argument order type, min, max, default, step, label. None of them passes
 * a custom error message, so FieldMetadata generates the text from the label and bounds. For
 * CONFIG_ID that message reads "Config ID must be between 1 and 500".
 */
package org.evsatix.desktop.ui.fields;

/**
 * Catalogue of form fields (range, default, step, label) in one place.
 */
public final class FieldDefinitions {

    /**
     * The private constructor prevents instances, so the class only serves its static constants.
     */
    private FieldDefinitions() {}

    // General simulation configuration fields (SimulationConfig)
    public static final FieldMetadata<Integer> CONFIG_ID = FieldMetadata.of(
            Integer.class, 1, 500, 1, 1, "Config ID");
    /**
     * The default 0.0 equals the minimum, so a spinner built from this field starts at its lower
     * bound and moves in steps of 0.1.
     */
    public static final FieldMetadata<Double> HNODE = FieldMetadata.of(
            Double.class, 0.0, 1000.0, 0.0, 0.1, "Node hash power");
    public static final FieldMetadata<Double> HLINK = FieldMetadata.of(
            Double.class, 0.0, 1000.0, 0.0, 0.1, "Link hash power");
    public static final FieldMetadata<Double> INTERVAL = FieldMetadata.of(
            Double.class, 0.0, 100000.0, 10.0, 0.1, "Block creation interval");
    /**
     * The range runs from 0.0 to 1.0 in steps of 0.01, with the default 0.5 in the middle.
     */
    public static final FieldMetadata<Double> HASHRATE = FieldMetadata.of(
            Double.class, 0.0, 1.0, 0.5, 0.01, "Hashrate concentration");
    public static final FieldMetadata<Integer> VALIDATOR_COUNT = FieldMetadata.of(
            Integer.class, 0, 100000, 1, 1, "Validator count");
    /**
     * The upper bound is Integer.MAX_VALUE, so isInRange never rejects a parsed int for being too
     * large. Text beyond the int range fails in Integer.valueOf instead, and the spinner keeps its
     * old value.
     */
    public static final FieldMetadata<Integer> MAX_BLOCK_SIZE = FieldMetadata.of(
            Integer.class, 1, Integer.MAX_VALUE, 1, 1, "Max block size");
    public static final FieldMetadata<Integer> INBOUND_CONNECTIONS = FieldMetadata.of(
            Integer.class, 0, 10000, 8, 1, "Inbound connections");
    public static final FieldMetadata<Integer> OUTBOUND_CONNECTIONS = FieldMetadata.of(
            Integer.class, 0, 10000, 8, 1, "Outbound connections");
    public static final FieldMetadata<Integer> ATTACKER_COUNT = FieldMetadata.of(
            Integer.class, 0, 10000, 0, 1, "Number of attackers");

    // Simulation model parameters
    public static final FieldMetadata<Integer> MONTE_CARLO_ROUNDS = FieldMetadata.of(
            Integer.class, 1, 1000000, 100, 1, "Monte-Carlo rounds");
    public static final FieldMetadata<Integer> BLOCKCHAIN_LENGTH = FieldMetadata.of(
            Integer.class, 1, 1000, 30, 1, "Blockchain length");
    public static final FieldMetadata<Double> THROUGHPUT = FieldMetadata.of(
            Double.class, 0.0, 1000.0, 1.0, 0.1, "Failure throughput threshold");

    // ThreeSim metric thresholds
    public static final FieldMetadata<Double> SHANNON_ENTROPY = FieldMetadata.of(
            Double.class, 0.0, 100.0, 1.0, 0.1, "Shannon entropy");
    /**
     * Unlike the other Double thresholds, this one steps by 1.0, so the spinner arrows move from
     * the default 50.0 to 49.0 or 51.0.
     */
    public static final FieldMetadata<Double> NAKAMOTO_COEFFICIENT = FieldMetadata.of(
            Double.class, 0.0, 100.0, 50.0, 1.0, "Nakamoto coefficient");
    public static final FieldMetadata<Double> RELIABILITY_TIMESPAN = FieldMetadata.of(
            Double.class, 0.0, 10000.0, 24.0, 1.0, "Reliability timespan");
}
