package org.evsatix.desktop.service.validation;

import java.util.Locale;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class Formatting {
    private Formatting() {
    }

    /**
     * Null to empty so form fields never display as {@code null}.
     */
    public static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Leading space plus the unit, or an empty string when no unit is set.
     */
    public static String unitSuffix(String unit) {
        return unit == null || unit.isBlank() ? "" : " " + unit;
    }

    /**
     * Render a number without a spurious decimal point for whole values.
     */
    public static String num(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // Whole values below 1e15 print without ".0", e.g. 3.0 → "3" and 2.5e7 → "25000000";
        // larger ones keep String.valueOf's scientific form.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Format a duration as whole nanoseconds plus milliseconds with two decimal
     * places.
     */
    public static String formatNanos(long nanos) {
        // Locale.ROOT keeps the dot separator, e.g. 1234567 → "1234567 ns  (1.23 ms)".
        return nanos + " ns  (" + String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0) + " ms)";
    }
}
