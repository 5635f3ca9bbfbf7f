package org.evsatix.core.analysis;

import java.util.List;

// SKELETON: filled by the analysis issue.
public record ParetoSelection(List<String> decentralizationMetrics, List<String> securityMetrics,
                              List<String> scalabilityMetrics) {
    public List<String> metricsFor(TrilemmaAxis axis) { return List.of(); }
    public static ParetoSelection all() { return new ParetoSelection(List.of(), List.of(), List.of()); }
}
