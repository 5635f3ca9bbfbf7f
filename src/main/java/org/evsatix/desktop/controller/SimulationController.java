/*
 * Shows the progress of one simulation. init stores the simulation id and the IEvsaTix handle,
 * subscribes to log broadcasts and starts a one-second timeline that polls the simulation. Each
 * poll shows the share of finished runs and the status. Once the status is FINISHED, ERROR or
 * CANCELLED, polling and the log subscription stop and the results scene is shown. Log lines are
 * appended through Platform.runLater, so the text area is only touched on the JavaFX thread.
 */
package org.evsatix.desktop.controller;

import java.io.IOException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.util.Duration;

import org.evsatix.core.logging.LogBroadcaster;
import org.evsatix.core.logging.LogEvent;
import org.evsatix.core.logging.LogSubscriber;
import org.evsatix.core.simulation.IEvsaTix;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.evsatix.desktop.ui.SceneManager;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationInfo;

public class SimulationController implements LogSubscriber {

    @FXML private Label currentSimulationLabel;
    @FXML private Label statusLabel;
    @FXML private ProgressBar progressBar;
    @FXML private TextArea logArea;
    @FXML private Button cancelButton;

    /**
     * Set by the cancel button and never reset. It only changes the status text, and only while
     * the simulation still reports RUNNING.
     */
    private boolean cancelRequested;
    private Timeline timer;
    private int simulationId;
    private IEvsaTix bench;

    /**
     * Must run after FXML injection, because each refresh writes to the injected controls.
     */
    public void init(int id, IEvsaTix bench) {
        this.simulationId = id;
        this.bench = bench;

        LogBroadcaster.subscribe(this);

        // Update UI every second
        timer = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> refresh())
        );
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
    }

    @Override
    public void onLogEvent(LogEvent event) {
        Platform.runLater(() -> logArea.appendText(event.message() + "\n"));
    }

    /**
     * Works even before init, because the null check skips the timer when none has been created.
     */
    public void dispose() {
        if (timer != null) {
            timer.stop();
        }
        LogBroadcaster.unsubscribe(this);
    }

    private void refresh() {
        SimulationInfo info = bench.getSimulation(simulationId);
        // When the bench returns no info, this tick does nothing and the timeline tries again a
        // second later.
        if (info == null) return;

        long finished =
                info.runs.stream().filter(r -> r.status == RunStatus.FINISHED).count();

        // Example: 3 of 4 runs finished gives 0.75. With zero runs, the double division 0.0 / 0
        // yields NaN.
        double progress = (double) finished / info.runs.size();
        progressBar.setProgress(progress);

        currentSimulationLabel.setText(finished + " / " + info.runs.size());
        statusLabel.setText(cancelRequested && info.status == RunStatus.RUNNING
                ? "CANCELLING (finishing the current simulation, then stopping)" : info.status.toString());

        // Auto switch to results page when the simulation has ended
        if (info.status == RunStatus.FINISHED
                || info.status == RunStatus.ERROR
                || info.status == RunStatus.CANCELLED) {
            // Stopping the timeline keeps later ticks from switching to the results scene a second
            // time.
            timer.stop();
            dispose();

            // Deferred, so the scene switch happens after the current timeline or button handler
            // has returned.
            Platform.runLater(() -> {
                try {
                    SceneManager.showResults(info, bench);
                } catch (IOException e) {
                    ErrorDialogController.showException(e);
                }
            });
        }
    }

    @FXML
    private void cancelSimulation() {
        // The button is disabled so the request is sent only once. Calling refresh at once shows
        // the CANCELLING text without waiting for the next tick.
        bench.cancelSimulation(simulationId);
        cancelRequested = true;
        cancelButton.setDisable(true);
        refresh();
    }
}
