package org.evsatix.core.analysis;

import java.util.List;
import java.util.Optional;

/**
 * The round metrics of a result and the trilemma axis each one describes, in axis order.
 */
public final class TrilemmaMetricRegistry {

    /** A registered metric: its name in the results, its axis and its direction. */
    public record MetricInfo(String name, TrilemmaAxis axis, boolean higherIsBetter) {}

    static final List<MetricInfo> METRICS = List.of(
            new MetricInfo("ShannonEntropy", TrilemmaAxis.DECENTRALIZATION, true),
            new MetricInfo("NakamotoCoefficient", TrilemmaAxis.DECENTRALIZATION, true),
            new MetricInfo("Security", TrilemmaAxis.SECURITY, true),
            new MetricInfo("AvailabilitySecurity", TrilemmaAxis.SECURITY, true),
            new MetricInfo("Reliability", TrilemmaAxis.SECURITY, true),
            new MetricInfo("Throughput", TrilemmaAxis.SCALABILITY, true),
            new MetricInfo("ConfirmationLatency", TrilemmaAxis.SCALABILITY, false));

    private TrilemmaMetricRegistry() {}

    /** The registered metric of this name, or empty for any other name. */
    public static Optional<MetricInfo> forName(String name) {
        return METRICS.stream().filter(m -> m.name().equals(name)).findFirst();
    }
}
