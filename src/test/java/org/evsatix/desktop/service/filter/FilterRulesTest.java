/*
 * Checks filter fields and criteria against the runs in the /analysis/results.json test resource,
 * so every expected run id follows from that data. The constructor builds the average metrics and
 * Pareto score indexes from the runs and collects the registry's fields by name; matching then
 * applies one criterion to each run in file order and returns the ids that pass.
 */
package org.evsatix.desktop.service.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.ParetoScoresIndex;
import org.evsatix.utils.models.SimulationData.SimulationRun;
import org.evsatix.utils.services.ConfigManager;
import org.junit.jupiter.api.Test;

class FilterRulesTest {

    private final List<SimulationRun> runs;
    private final AverageMetricsIndex index;
    private final Map<String, FilterField> fields;

    /**
     * JUnit creates a new instance per test method, so the resource is read again for each test;
     * Collectors.toMap throws on a duplicate field name, so registry names must be unique.
     */
    FilterRulesTest() throws Exception {
        runs = ConfigManager.loadSimulationResults(Path.of(getClass().getResource("/analysis/results.json").toURI()));
        index = AverageMetricsIndex.build(runs);
        fields = FilterFieldRegistry.all(index, ParetoScoresIndex.build(runs)).stream()
                .collect(Collectors.toMap(f -> f.name, Function.identity()));
    }

    private List<Integer> matching(String field, String operator, double threshold) {
        FilterCriterion c = new FilterCriterion(fields.get(field), operator, threshold);
        return runs.stream().filter(r -> c.matches(r, index)).map(SimulationRun::getRunId).toList();
    }

    @Test
    void fieldsAreGroupedByAxisAndOfferTheParetoScores() {
        assertEquals("Decentralization", fields.get("NakamotoCoefficient").category);
        assertEquals("Security", fields.get("Reliability").category);
        assertEquals("Scalability", fields.get("ConfirmationLatency").category);
        // FaultTolerance sub-values land in none of the three axes but in "Uncategorized", while
        // the Pareto scores get a category of their own.
        assertEquals("Uncategorized", fields.get("FaultTolerance • throughputDelta").category);
        assertEquals("Pareto", fields.get("Security score").category);
        assertEquals(List.of(1, 2), matching("Decentralization score", ">=", 0.5));
    }

    @Test
    void criteriaCompareTheRunsValueAndNeverMatchAMissingOne() {
        assertEquals(List.of(2), matching("Throughput", ">", 5));
        assertEquals(List.of(3), matching("Throughput", "<", 5));
        assertEquals(List.of(2), matching("ConfirmationLatency", "==", 150.0000000001));
        // Run 3 has no FaultTolerance, so it matches neither side.
        assertEquals(List.of(1, 2), matching("FaultTolerance • throughputDelta", "<", 0));
        assertEquals(List.of(), matching("FaultTolerance • throughputDelta", ">=", 0));
        // An operator outside the supported set must raise IllegalArgumentException, whether on
        // creating the criterion or on matching.
        assertThrows(IllegalArgumentException.class, () -> matching("Throughput", "!=", 5));
    }
}
