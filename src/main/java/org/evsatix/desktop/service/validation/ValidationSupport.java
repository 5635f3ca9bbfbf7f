package org.evsatix.desktop.service.validation;

import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.evsatix.desktop.ui.fields.FieldMetadata;
import org.evsatix.desktop.ui.fields.SpinnerFactory;

/**
 * Real-time input validation for a numeric {@link Spinner}.
 *
 * <p>The spinner is made editable and its {@code TextField} editor is watched:
 * whenever the text does not parse to a value inside the declared range, the
 * spinner gets the {@code error} style class and the error message is shown in
 * a tooltip; a valid value clears the marker again. When the editor loses
 * focus, a valid value is committed and anything else is reverted to the
 * current spinner value.
 */
public final class ValidationSupport {
    private ValidationSupport() {
    }

    /**
     * @param spinner  spinner to arm; it is initialized from the metadata
     * @param metadata the field's range, error message and default value
     */
    public static <T extends Number & Comparable<T>> void bind(Spinner<T> spinner, FieldMetadata<T> metadata) {
        // Initialization comes first so the check run at the end of bind sees the initialized
        // editor text.
        SpinnerFactory.initialize(spinner, metadata);
        spinner.setEditable(true);
        spinner.getStyleClass().add("validated");
        TextField editor = spinner.getEditor();
        Tooltip tip = new Tooltip();
        spinner.setTooltip(tip);

        // Recompute the error marker from the current editor text; text that
        // fails to parse counts as invalid.
        Runnable refreshError = () -> {
            boolean valid;
            try {
                // Any exception from parse or isInRange marks the field invalid instead of
                // escaping the listener.
                valid = metadata.isInRange(metadata.parse(editor.getText()));
            } catch (Exception e) {
                valid = false;
            }
            if (valid) {
                spinner.getStyleClass().remove("error");
                tip.setText("");
            } else {
                // At most one "error" class is kept, so the single remove on the valid path clears
                // it.
                if (!spinner.getStyleClass().contains("error")) {
                    spinner.getStyleClass().add("error");
                }
                tip.setText(metadata.getErrorMessage());
            }
        };

        editor.textProperty().addListener((obs, oldText, newText) -> refreshError.run());
        // Run once now so a value already out of range is marked before the first keystroke.
        refreshError.run();

        // On focus loss, commit a valid entry or revert an invalid one.
        editor.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                commitOrRevert(spinner, metadata);
            }
        });
    }

    private static <T extends Number & Comparable<T>> void commitOrRevert(Spinner<T> spinner, FieldMetadata<T> metadata) {
        TextField editor = spinner.getEditor();
        try {
            T parsed = metadata.parse(editor.getText());
            if (metadata.isInRange(parsed)) {
                // Only an in-range parsed value reaches the value factory; everything else falls
                // through to the revert below.
                spinner.getValueFactory().setValue(parsed);
                return;
            }
        } catch (Exception ignored) {
            // unparseable text: fall through and revert
        }
        // Revert to the committed value, or to the metadata default if there is none.
        T fallback = spinner.getValue() != null ? spinner.getValue() : metadata.getDefaultValue();
        // Rewriting the text fires the text listener, which recomputes the error marker for the
        // reverted value.
        editor.setText(String.valueOf(fallback));
    }
}
