package org.evsatix.core.analysis;

/**
 * One run in the trilemma space: its three axis scores (0..1, higher is better), whether no other
 * run dominates it, and whether it dominates at least one other run.
 */
public record ParetoPoint(int runId, double decentralization, double security, double scalability,
                          boolean paretoOptimal, boolean dominatesAny) {
}
