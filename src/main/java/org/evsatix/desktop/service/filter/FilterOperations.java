/*
 * Compares a value with a threshold using one of five operator strings; OPERATORS lists the
 * accepted strings for callers to offer.
 */
package org.evsatix.desktop.service.filter;

import java.util.List;

public final class FilterOperations {

    public static final List<String> OPERATORS = List.of(">=", ">", "<=", "<", "==");

    private FilterOperations() {}

    public static boolean matches(double value, String operator, double threshold) {
        return switch (operator) {
            case ">" -> value > threshold;
            case ">=" -> value >= threshold;
            case "<" -> value < threshold;
            case "<=" -> value <= threshold;
            // Equality uses an absolute tolerance of 1e-9, so 0.1 + 0.2 == 0.3 matches even though
            // the doubles differ.
            case "==" -> Math.abs(value - threshold) < 1e-9;
            // Any other operator string throws instead of silently not matching.
            default -> throw new IllegalArgumentException("Unknown filter operator: " + operator);
        };
    }
}
