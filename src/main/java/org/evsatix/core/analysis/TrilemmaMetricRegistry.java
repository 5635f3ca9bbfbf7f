package org.evsatix.core.analysis;

import java.util.Optional;

// SKELETON: filled by the analysis issue.
public final class TrilemmaMetricRegistry {
    public record MetricInfo(String name, TrilemmaAxis axis, boolean higherIsBetter) {}
    public static Optional<MetricInfo> forName(String name) { return Optional.empty(); }
}
