/*
 * Lists, for each trilemma axis, the metric names that ParetoAnalyzer averages into that axis's
 * score; all() builds the default selection from the metric registry.
 */
package org.evsatix.core.analysis;

import java.util.List;

/**
 * The metrics that count for each axis of a Pareto analysis.
 */
public record ParetoSelection(List<String> decentralizationMetrics, List<String> securityMetrics,
                              List<String> scalabilityMetrics) {

    public List<String> metricsFor(TrilemmaAxis axis) {
        // The switch expression names all three enum constants, so it needs no default branch, and
        // a new axis will not compile until it gets a case here.
        return switch (axis) {
            case DECENTRALIZATION -> decentralizationMetrics;
            case SECURITY -> securityMetrics;
            case SCALABILITY -> scalabilityMetrics;
        };
    }

    /** Every registered metric, each under its own axis. */
    public static ParetoSelection all() {
        return new ParetoSelection(namesOf(TrilemmaAxis.DECENTRALIZATION), namesOf(TrilemmaAxis.SECURITY),
                namesOf(TrilemmaAxis.SCALABILITY));
    }

    private static List<String> namesOf(TrilemmaAxis axis) {
        // Filters the registry list in its own order, so the decentralization list is
        // ShannonEntropy then NakamotoCoefficient; toList returns an unmodifiable list.
        return TrilemmaMetricRegistry.METRICS.stream()
                .filter(m -> m.axis() == axis)
                .map(TrilemmaMetricRegistry.MetricInfo::name)
                .toList();
    }
}
