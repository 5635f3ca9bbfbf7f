package org.evsatix.core.simulation;

import org.evsatix.utils.models.SimulationInfo;

/** A running simulation bench as the screens see it. */
public interface IEvsaTix {
    /** The group with this id, or null when there is none. */
    SimulationInfo getSimulation(int id);

    /** Lets the current run end and cancels the runs not yet started. */
    void cancelSimulation(int id);

    /** Stops the bench's thread; may be called more than once. */
    void shutdown();
}
