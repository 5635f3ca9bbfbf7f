package org.evsatix.desktop.controller.general;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import org.evsatix.core.logging.LogBroadcaster;
import org.evsatix.core.logging.LogEvent;
import org.evsatix.core.logging.LogSubscriber;

/**
 * Controller for the log viewer view. It subscribes to the global {@link LogBroadcaster}
 * and appends every received {@link LogEvent} to the text area.
 */
public class LogViewerController implements LogSubscriber {

    @FXML
    private TextArea logArea;

    /**
     * Subscribes this controller to the {@link LogBroadcaster}, so it receives
     * all upcoming log events.
     */
    @FXML
    public void initialize() {
        // subscribe to receive new events
        LogBroadcaster.subscribe(this);
    }

    /**
     * Unsubscribes this controller from the {@link LogBroadcaster}.
     * Should be called when the log view is replaced or no longer needed.
     */
    public void dispose() {
        // Until this runs, every log event still schedules an append to logArea, even after the
        // view has been replaced.
        LogBroadcaster.unsubscribe(this);
    }

    /**
     * Called when the {@link LogBroadcaster} pushes a new log event.
     *
     * <p>The update is scheduled on the JavaFX application thread via
     * {@link Platform#runLater(Runnable)}, because {@code TextArea.appendText(...)}
     * must only be called from the UI thread.</p>
     *
     * @param e the log event to display
     */
    @Override
    public void onLogEvent(LogEvent e) {
        // make sure updates to the UI happen on the FX thread
        Platform.runLater(() -> append("[" + e.level() + "] " + e.loggerName() + " - " + e.message()));
    }

    /**
     * Appends the given text to the {@link #logArea} text area.
     *
     * @param text the text to append (will be newline-terminated automatically)
     */
    public void append(String text) {
        // Calls from onLogEvent arrive on the FX application thread. Any other caller must be on
        // that thread too.
        logArea.appendText(text + "\n");
    }
}
