/*
 * One filter condition on a run: a field, an operator string and a threshold. The field's
 * extractor supplies the value, and FilterOperations performs the comparison.
 */
package org.evsatix.desktop.service.filter;

import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.utils.models.SimulationData;

public final class FilterCriterion {

    public final FilterField field;
    public final String operator;
    public final double threshold;

    public FilterCriterion(FilterField field, String operator, double threshold) {
        this.field = field;
        this.operator = operator;
        this.threshold = threshold;
    }

    public boolean matches(SimulationData.SimulationRun run, AverageMetricsIndex index) {
        Double value = field.extractor.extract(run, index);
        // A run the field has no value for never matches, whatever the operator; an unknown
        // operator throws only once a value is present.
        return value != null && FilterOperations.matches(value, operator, threshold);
    }

    public String describe() {
        // Produces text such as "Pareto: Security score >= " followed by the threshold formatted
        // through Formatting.num.
        return field.category + ": " + field.name + " " + operator + " " + Formatting.num(threshold);
    }
}
