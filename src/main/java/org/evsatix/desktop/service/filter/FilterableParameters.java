/*
 * Narrows a fixed list of five metric names to those present in the given index. The result keeps
 * the fixed list's order, not the index's order.
 */
package org.evsatix.desktop.service.filter;

import java.util.ArrayList;
import java.util.List;

import org.evsatix.desktop.service.AverageMetricsIndex;

final class FilterableParameters {

    private static final List<String> NAMES = List.of(
            "Security",
            "AvailabilitySecurity",
            "Reliability",
            "ShannonEntropy",
            "Throughput"
    );

    private FilterableParameters() {}

    static List<String> available(AverageMetricsIndex index) {
        var result = new ArrayList<String>();
        for (var name : NAMES) {
            // Names absent from the index are dropped, so the result can be empty.
            if (index.metricNames().contains(name)) result.add(name);
        }
        return result;
    }
}
