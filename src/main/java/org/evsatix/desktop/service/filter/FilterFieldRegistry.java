/*
 * Assembles the filterable fields, with one leaf per metric name in the average index, each
 * reading that run's average. The two-argument form appends four fields read from the Pareto
 * index. Each metric field is placed under the trilemma axis that TrilemmaMetricRegistry gives for
 * its name, or for a delta key's base name; otherwise it is "Uncategorized".
 */
package org.evsatix.desktop.service.filter;

import java.util.ArrayList;
import java.util.List;

import org.evsatix.core.analysis.TrilemmaAxis;
import org.evsatix.core.analysis.TrilemmaMetricRegistry;
import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.ParetoScoresIndex;

public final class FilterFieldRegistry {

    private static final String UNCATEGORIZED = "Uncategorized";

    private FilterFieldRegistry() {}

    public static List<FilterField> all(AverageMetricsIndex averageIndex, ParetoScoresIndex paretoIndex) {
        var fields = new ArrayList<FilterField>();
        for (String metricName : averageIndex.metricNames()) {
            String category = axisCategory(metricName);
            // The extractor reads from the index passed in at extraction time, not from
            // averageIndex; only metricName is captured.
            fields.add(FilterField.leaf(category, metricName, (run, idx) -> {
                var s = idx.sampleFor(metricName, run.getRunId());
                return s == null ? null : Double.valueOf(s.average);
            }));
        }
        // The Pareto fields always come after all metric fields.
        fields.addAll(paretoFields(paretoIndex));
        return fields;
    }

    /**
     * Same as the two-argument form, but without any Pareto fields.
     */
    public static List<FilterField> all(AverageMetricsIndex averageIndex) {
        var fields = new ArrayList<FilterField>();
        for (String metricName : averageIndex.metricNames()) {
            String category = axisCategory(metricName);
            fields.add(FilterField.leaf(category, metricName, (run, idx) -> {
                var s = idx.sampleFor(metricName, run.getRunId());
                return s == null ? null : Double.valueOf(s.average);
            }));
        }
        return fields;
    }

    // Delta metrics are categorized by their base metric name
    private static String axisCategory(String metricName) {
        var mc = TrilemmaMetricRegistry.forName(metricName);
        if (mc.isEmpty()) {
            // For example, "X • throughputDelta" has no direct registry entry, so the text before
            // the separator, "X", is looked up instead.
            int sepIndex = metricName.indexOf(AverageMetricsIndex.DELTA_SEPARATOR);
            if (sepIndex >= 0) {
                mc = TrilemmaMetricRegistry.forName(metricName.substring(0, sepIndex));
            }
        }
        // A name found neither directly nor through its base name falls back to "Uncategorized".
        return mc.map(c -> axisLabel(c.axis())).orElse(UNCATEGORIZED);
    }

    private static String axisLabel(TrilemmaAxis axis) {
        String name = axis.name();
        // Capitalizes the enum name, so SECURITY becomes "Security".
        return name.charAt(0) + name.substring(1).toLowerCase();
    }

    private static List<FilterField> paretoFields(ParetoScoresIndex paretoIndex) {
        final String category = "Pareto";
        return List.of(
                FilterField.leaf(category, "Decentralization score", (run, idx) -> {
                    // These extractors ignore the index argument and read from the paretoIndex
                    // captured at build time.
                    var p = paretoIndex.forRun(run.getRunId());
                    return p == null ? null : p.decentralization();
                }),
                FilterField.leaf(category, "Security score", (run, idx) -> {
                    var p = paretoIndex.forRun(run.getRunId());
                    return p == null ? null : p.security();
                }),
                FilterField.leaf(category, "Scalability score", (run, idx) -> {
                    var p = paretoIndex.forRun(run.getRunId());
                    return p == null ? null : p.scalability();
                }),
                FilterField.leaf(category, "Pareto optimal (1 = yes, 0 = no)", (run, idx) -> {
                    var p = paretoIndex.forRun(run.getRunId());
                    // The boolean is exposed as 1.0 or 0.0 so numeric operators apply; for
                    // example, "== 1" keeps only Pareto-optimal runs.
                    return p == null ? null : (p.paretoOptimal() ? 1.0 : 0.0);
                })
        );
    }

}
