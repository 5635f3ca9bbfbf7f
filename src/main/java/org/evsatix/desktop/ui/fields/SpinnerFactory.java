package org.evsatix.desktop.ui.fields;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Applies {@link FieldMetadata} to a {@link Spinner}: a value factory bounded by the field's
 * range, and a strict text converter that keeps the previous value when the entered text is
 * unparsable or out of range.
 */
public class SpinnerFactory {

    /**
     * Initialize a Spinner with the given metadata.
     *
     * @param spinner the spinner to initialize
     * @param metadata the metadata describing the number value of interest
     * @param <T> the number type (Integer or Double)
     */
    public static <T extends Number & Comparable<T>> void initialize(Spinner<T> spinner, FieldMetadata<T> metadata) {
        // The metadata's type token tells which concrete spinner factory fits
        if (Integer.class.equals(metadata.getType())) {
            // The unchecked casts hold because the type token was just compared with
            // Integer.class.
            @SuppressWarnings("unchecked")
            Spinner<Integer> intSpinner = (Spinner<Integer>) (Spinner<?>) spinner;
            @SuppressWarnings("unchecked")
            FieldMetadata<Integer> intMeta = (FieldMetadata<Integer>) (FieldMetadata<?>) metadata;
            // Argument order is min, max, initial value, step.
            intSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                intMeta.getMin(), intMeta.getMax(), intMeta.getDefaultValue(), intMeta.getStep()));
        } else if (Double.class.equals(metadata.getType())) {
            @SuppressWarnings("unchecked")
            Spinner<Double> doubleSpinner = (Spinner<Double>) (Spinner<?>) spinner;
            @SuppressWarnings("unchecked")
            FieldMetadata<Double> doubleMeta = (FieldMetadata<Double>) (FieldMetadata<?>) metadata;
            doubleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(
                    doubleMeta.getMin(), doubleMeta.getMax(), doubleMeta.getDefaultValue(), doubleMeta.getStep()));
        } else {
            // Thrown before any converter is installed, so the spinner is left unchanged.
            throw new UnsupportedOperationException("Unsupported spinner type: " + metadata.getType());
        }

        // value factory clamps in [min, max] on traversal
        final SpinnerValueFactory<T> factory = spinner.getValueFactory();

        // reject unparsable or out-of-range text on commit
        StringConverter<T> displayConverter = factory.getConverter();
        // The wrapper keeps the factory's display formatting and changes only how typed text is
        // parsed.
        factory.setConverter(new StringConverter<T>() {
            @Override public String toString(T i) { return displayConverter.toString(i); }
        
            @Override
            public T fromString(String s) {
                // parse throws NumberFormatException for bad text and
                // UnsupportedOperationException for unknown types; both are caught below.
                try {
                    final var value = metadata.parse(s);

                    if (metadata.isInRange(value)) {
                        return value;
                    }
                } catch (RuntimeException ignored) {
                }
                // Bad or out-of-range text reverts to the current value instead of throwing:
                // typing 600 into Config ID keeps the previous value.
                return factory.getValue(); // just return the old value until re-entered properly
            }
        });
    }
}
