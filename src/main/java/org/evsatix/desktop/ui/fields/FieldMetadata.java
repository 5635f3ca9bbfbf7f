package org.evsatix.desktop.ui.fields;

/**
 * The static definition of a spinner field, used for setup and validation. Type is generic
 * over {@code Integer} or {@code Double}, preserving compile-time type safety.
 * <p>
 * Immutable; created through the static factory methods.
 *
 * @param <T> the numeric field type, such as {@code Integer} or {@code Double}
 */
public final class FieldMetadata<T extends Number & Comparable<T>> {
    private final Class<T> type;
    private final T min;
    private final T max;
    private final T defaultValue;
    private final T step;
    private final String label;
    private final String customErrorMessage;

    /**
     * Nothing here checks that min <= max or that the default lies inside the range; callers must
     * pass consistent values.
     */
    private FieldMetadata(Class<T> type, T min, T max, T defaultValue, T step, String label, String customErrorMessage) {
        this.type = type;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.step = step;
        this.label = label;
        this.customErrorMessage = customErrorMessage;
    }

    /**
     * Creates metadata with a generated error message.
     *
     * @param type numeric field type
     * @param min minimum value
     * @param max maximum value
     * @param defaultValue default value
     * @param step spinner increment step
     * @param label human-readable label
     * @param <T> numeric field type
     * @return immutable field metadata
     */
    public static <T extends Number & Comparable<T>> FieldMetadata<T> of(Class<T> type, T min, T max, T defaultValue, T step, String label) {
        return new FieldMetadata<>(type, min, max, defaultValue, step, label, null);
    }

    /**
     * Creates metadata with a custom error message.
     *
     * @param type numeric field type
     * @param min minimum value
     * @param max maximum value
     * @param defaultValue default value
     * @param step spinner increment step
     * @param label human-readable label
     * @param customErrorMessage message returned by {@link #getErrorMessage()}
     * @param <T> numeric field type
     * @return immutable field metadata
     */
    public static <T extends Number & Comparable<T>> FieldMetadata<T> of(Class<T> type, T min, T max, T defaultValue, T step, String label, String customErrorMessage) {
        return new FieldMetadata<>(type, min, max, defaultValue, step, label, customErrorMessage);
    }

    /**
     * Parses a text value according to the field's numeric type.
     *
     * @param text user-provided text
     * @return parsed numeric value
     */
    public T parse(final String text) {
        // Null becomes "", which valueOf rejects with NumberFormatException. Trimming lets " 5 "
        // parse as 5.
        final var str = text == null ? "" : text.trim();
        // Only Integer and Double are supported. Any other type token fails here at parse time,
        // not when the metadata is created.
        if (Integer.class.equals(type)) {
            return type.cast(Integer.valueOf(str));
        } else if (Double.class.equals(type)) {
            // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity". NaN compares
            // above every value, so isInRange rejects it.
            return type.cast(Double.valueOf(str));
        } else {
            throw new UnsupportedOperationException("Unsupported field type: " + type);
        }
    }

    /**
     * Checks whether a value is inside this field's inclusive range.
     *
     * @param value parsed value
     * @return {@code true} when the value is between {@link #getMin()} and {@link #getMax()}
     */
    public boolean isInRange(T value) {
        // Both bounds are inclusive: HASHRATE accepts 0.0 and 1.0. Double.compareTo orders -0.0
        // below 0.0, so "-0" fails when min is 0.0.
        return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
    }

    public String getErrorMessage() {
        if (customErrorMessage != null) {
            return customErrorMessage;
        }
        // Example: "Config ID must be between 1 and 500"; Double bounds print with a decimal, as
        // in "0.0".
        return label + " must be between " + min + " and " + max;
    }

    public Class<T> getType() { return type; }
    public T getMin() { return min; }
    public T getMax() { return max; }
    public T getDefaultValue() { return defaultValue; }
    public T getStep() { return step; }
    public String getLabel() { return label; }
}
