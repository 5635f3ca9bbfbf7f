/*
 * Describes something a run can be filtered on: a category, a display name and a function that
 * reads the value from a run. Leaf fields carry an extractor, while category headers carry none
 * and reuse the category as their name; isLeaf tells the two apart.
 */
package org.evsatix.desktop.service.filter;

import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.utils.models.SimulationData;

public final class FilterField {

    public final String category;
    public final String name;
    public final ValueExtractor extractor;

    private FilterField(String category, String name, ValueExtractor extractor) {
        this.category = category;
        this.name = name;
        this.extractor = extractor;
    }

    public static FilterField leaf(String category, String name, ValueExtractor extractor) {
        return new FilterField(category, name, extractor);
    }

    public static FilterField categoryHeader(String category) {
        // A header has a null extractor, so it must not be used in a FilterCriterion, whose
        // matches method calls the extractor.
        return new FilterField(category, category, null);
    }

    public boolean isLeaf() {
        return extractor != null;
    }

    @Override
    public String toString() {
        // Returns only the name, without the category.
        return name;
    }

    @FunctionalInterface
    public interface ValueExtractor {
        /**
         * Returns null when the run has no value for this field.
         */
        Double extract(SimulationData.SimulationRun run, AverageMetricsIndex index);
    }
}
