package org.evsatix.utils.models;

/** NORMAL: the trilemma analysis. ATTACK: an attack simulation with an attack result. */
public enum SimulationMode {
    NORMAL, ATTACK
}
