package org.evsatix.desktop.controller.general;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Shows errors in an error {@link Alert}. The alert is shown without waiting, since some callers
 * run inside timeline or layout callbacks, where showAndWait is not allowed.
 */
public final class ErrorDialogController {

    private ErrorDialogController() {}

    /** Shows the exception's message, with its stack trace as expandable details. */
    public static void showException(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        show(t.getClass().getSimpleName(), String.valueOf(t.getMessage()), trace.toString());
    }

    public static void showMessage(String text) {
        show("Error", text, null);
    }

    public static void showMessage(String header, String text) {
        show(header, text, null);
    }

    private static void show(String header, String text, String details) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> show(header, text, details));
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("EvsaTix");
        alert.setHeaderText(header);
        alert.setContentText(text);
        if (details != null) {
            TextArea area = new TextArea(details);
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
        }
        alert.show();
    }
}
