package org.evsatix.core.analysis;

/** The three axes of the blockchain trilemma. */
public enum TrilemmaAxis {
    DECENTRALIZATION, SECURITY, SCALABILITY
}
