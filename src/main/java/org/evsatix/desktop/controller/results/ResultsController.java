package org.evsatix.desktop.controller.results;

import java.io.File;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

import org.evsatix.core.simulation.IEvsaTix;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.evsatix.desktop.ui.SceneManager;
import org.evsatix.desktop.ui.TutorialOverlay;
import org.evsatix.utils.models.RunInfo;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.services.ConfigManager;

/**
 * Controller for the results view.
 *
 * <p>Receives a {@link SimulationInfo} after a simulation group was run
 * and renders a compact summary. The detailed analysis opens in a separate
 * view with all simulation results. From the results view the user can in
 * addition start a fresh configuration or export the run results as JSON.</p>
 */
public class ResultsController {

    /** The simulation group info shown by this results view. */
    private static SimulationInfo info;

    // ── FXML ──────────────────────────────────────────────────────────────
    @FXML private Label idLabel;
    @FXML private Label modeLabel;
    @FXML private Label runLabel;

    /** Banner sentence that summarizes the simulation group outcome. */
    @FXML private Label statusBanner;
    /** Counter line, e.g. "2 finished    1 failed". */
    @FXML private Label statsLabel;
    /** One status chip per simulation, rendered by {@link #renderOverview()}. */
    @FXML private FlowPane runStatusGrid;

    // ── Tutorial ──────────────────────────────────────────────────────────
    /** The guided walkthrough of this view (see {@link TutorialOverlay}). */
    private static final List<TutorialOverlay.Step> TUTORIAL_STEPS = List.of(
            new TutorialOverlay.Step("statusBanner",
                    "This banner sums up the whole simulation group at a glance: green if every "
                            + "simulation completed, red if a simulation failed or the group was aborted, "
                            + "orange if you cancelled it."),
            new TutorialOverlay.Step("runStatusGrid",
                    "One chip per simulation. Green means the simulation finished successfully - click it "
                            + "to analyse that simulation in detail. Red means the simulation failed; "
                            + "clicking it shows the error message with the reason, so you can fix the "
                            + "configuration. Grey simulations were not executed."),
            new TutorialOverlay.Step("b_showDetails",
                    "Show Details opens the detailed analysis: the metrics of each simulation, comparisons "
                            + "between simulations and the Pareto analysis. You can switch between the "
                            + "simulations inside that view."),
            new TutorialOverlay.Step("b_exportResults",
                    "Export saves the results of all simulations as a JSON file. That file can be imported "
                            + "again in the configuration window, which takes you straight to the analysis "
                            + "without simulating again."),
            new TutorialOverlay.Step("b_newSimulation",
                    "New Simulation takes you back to the configuration window to prepare and start the "
                            + "next simulation."));

    /**
     * Initializes the results view with the run summary.
     *
     * @param info the simulation group results
     */
    public void initializeData(SimulationInfo info) {
        // Stored statically so that getInfo, which ParetoViewController uses, sees the group of
        // the most recent results view.
        ResultsController.info = info;
        idLabel.setText("simulation group ID: " + info.simulationId);
        modeLabel.setText("mode: " + info.mode);
        runLabel.setText("Simulations: " + info.runs.size());
        renderOverview();
    }

    /**
     * The data is rendered before the simulation is shut down. After that the view works from info
     * alone.
     */
    public void init(SimulationInfo info, IEvsaTix simulation) {
        initializeData(info);
        simulation.shutdown();
    }

    /**
     * Returns the currently held simulation info (may be {@code null}).
     */
    public static SimulationInfo getInfo() {
        return info;
    }

    /**
     * Builds the overview section: a summary banner, counters, and one
     * clickable status chip per simulation. Failed simulations are rendered
     * red and open an error dialog with the failure reason on click.
     */
    private void renderOverview() {
        // Only ERROR, FINISHED and CANCELLED are counted. Every other status ends up in pending.
        int total = info.runs.size();
        int failed = 0;
        int finished = 0;
        int cancelled = 0;
        for (RunInfo run : info.runs) {
            if (run.status == RunStatus.ERROR) failed++;
            else if (run.status == RunStatus.FINISHED) finished++;
            else if (run.status == RunStatus.CANCELLED) cancelled++;
        }
        // Example: 5 runs with 2 finished, 1 failed and none cancelled give pending 2 and the line
        // "2 finished    1 failed    2 pending / running".
        int pending = total - failed - finished - cancelled;
        // A group-level errorMessage counts as an error even when no single run failed.
        boolean hasErrors = info.hasErrors() || info.errorMessage != null;

        String bannerText;
        // In the banner, the group abort message takes precedence over the per-run failure count.
        if (info.errorMessage != null) {
            bannerText = "Simulation group aborted: " + info.errorMessage;
        } else if (hasErrors) {
            bannerText = String.format("%d of %d simulations failed - click a red simulation for the reason",
                    failed, total);
        } else {
            bannerText = String.format("All %d simulations completed successfully", total);
        }
        statusBanner.setText(bannerText);
        statusBanner.setWrapText(true);
        statusBanner.setStyle(hasErrors
                ? "-fx-background-color:#fdecea; -fx-text-fill:#b3261e; -fx-font-size:15px; "
                + "-fx-font-weight:bold; -fx-padding:14 18; -fx-background-radius:10;"
                : "-fx-background-color:#e6f4ea; -fx-text-fill:#1e7b34; -fx-font-size:15px; "
                + "-fx-font-weight:bold; -fx-padding:14 18; -fx-background-radius:10;");

        // a cancelled group reads as orange, regardless of failures so far
        if (info.status == RunStatus.CANCELLED) {
            // Applied after the red or green style so it overrides both. Example: 10 runs with 3
            // finished and 1 failed read "cancelled after 4 of 10 simulations". Cancelled and
            // pending runs are not counted.
            statusBanner.setText(String.format(
                    "Simulation group cancelled after %d of %d simulations", finished + failed, total));
            statusBanner.setStyle("-fx-background-color:#fff4e5; -fx-text-fill:#8a5a00; -fx-font-size:15px; "
                    + "-fx-font-weight:bold; -fx-padding:14 18; -fx-background-radius:10;");
        }

        StringBuilder stats = new StringBuilder();
        stats.append(finished).append(" finished");
        if (failed > 0) stats.append("    ").append(failed).append(" failed");
        if (cancelled > 0) stats.append("    ").append(cancelled).append(" cancelled");
        if (pending > 0) stats.append("    ").append(pending).append(" pending / running");
        statsLabel.setText(stats.toString());

        // Cleared first so that rendering again does not duplicate chips.
        runStatusGrid.getChildren().clear();
        for (RunInfo run : info.runs) {
            runStatusGrid.getChildren().add(buildRunChip(run));
        }
    }

    /**
     * Builds a single status chip for one simulation: red for a failed
     * simulation (click shows the error message), green for a successful one
     * (click opens the detailed analysis), grey for all remaining states.
     */
    private Node buildRunChip(RunInfo run) {
        String color;
        if (run.status == RunStatus.ERROR) {
            color = "#d64545";
        } else if (run.status == RunStatus.FINISHED) {
            color = "#3fa34d";
        } else {
            // pending, running, cancelled
            color = "#9aa5b1";
        }
        Label chip = new Label("Simulation (ID " + run.runId + ")");
        chip.setStyle("-fx-background-color:" + color + "; -fx-text-fill:white; "
                + "-fx-padding:7 14; -fx-background-radius:16; -fx-font-size:12px; "
                + "-fx-cursor:hand;");
        // The result file path is added only when it is non-blank.
        String tooltipText = "Simulation (ID " + run.runId + ", config_id " + run.config.configId + ")"
                + "\nStatus: " + run.status
                + (run.status == RunStatus.ERROR ? "\nReason: " + failureReason(run) : "")
                + (run.resultFilePath != null && !run.resultFilePath.isBlank()
                        ? "\n" + run.resultFilePath : "");
        Tooltip.install(chip, new Tooltip(tooltipText));
        // Only failed runs open the error dialog. Every other status, grey ones included, opens
        // the details view when a result with the same runId exists.
        chip.setOnMouseClicked(event -> {
            if (run.status == RunStatus.ERROR) {
                ErrorDialogController.showMessage(
                        "Simulation (ID " + run.runId + ", config_id " + run.config.configId + ") failed",
                        failureReason(run));
                return;
            }
            SimulationData.SimulationRun detailed = findRun(run.runId);
            if (detailed == null) {
                ErrorDialogController.showMessage("No detailed result available for simulation (ID "
                        + run.runId + ") (status: " + run.status + ").");
                return;
            }
            openDetailsView(detailed);
        });
        return chip;
    }

    /** The recorded failure reason, or a hint to check the log output. */
    private static String failureReason(RunInfo run) {
        // A blank message is treated like a missing one.
        return run.errorMessage != null && !run.errorMessage.isBlank()
                ? run.errorMessage
                : "No reason was recorded. Check the log output of the simulation.";
    }

    @FXML
    private void showTutorial() {
        TutorialOverlay.show(statusBanner.getScene(), TUTORIAL_STEPS, null);
    }

    /**
     * Opens the full run details view.
     */
    @FXML
    private void showDetails() {
        // preferredInitialRun returns null only when there are no results, and openDetailsView
        // then stops with a message.
        openDetailsView(preferredInitialRun());
    }

    /**
     * Picks the run to show first in the detail view: the first failed
     * simulation that has a result, otherwise the first result,
     * otherwise {@code null}.
     */
    private SimulationData.SimulationRun preferredInitialRun() {
        if (info == null || info.results == null || info.results.isEmpty()) return null;
        // Walks info.runs in order, so the first failed run in run order wins. A failed run
        // without a result is skipped.
        for (RunInfo runInfo : info.runs) {
            if (runInfo.status == RunStatus.ERROR) {
                SimulationData.SimulationRun failed = findRun(runInfo.runId);
                if (failed != null) return failed;
            }
        }
        return info.results.get(0);
    }

    private SimulationData.SimulationRun findRun(int runId) {
        if (info==null || info.results==null) {
            return null;
        }
        for (SimulationData.SimulationRun r : info.results) {
            // The first match wins. Returns null when no result carries this runId.
            if (r.getRunId() == runId) {
                return r;
            }
        }
        return null;
    }

    private void openDetailsView(SimulationData.SimulationRun initialRun) {
        // This guard covers both the chip clicks and the details button, so showRunDetails is only
        // reached with a non-empty result list.
        if (info == null || info.results == null || info.results.isEmpty()) {
            ErrorDialogController.showMessage("No detailed results available yet.");
            return;
        }
        SceneManager.showRunDetails(info.results, initialRun);
    }

    @FXML
    private void newSimulation() {
        SceneManager.showConfig();
    }

    /**
     * Prompts the user for a target file and saves the current run results
     * as JSON. Shows an error dialog when no results are available.
     */
    @FXML
    private void exportSimulationResults() {

        if (info == null || info.results == null || info.results.isEmpty()) {
            ErrorDialogController.showMessage("No results available to export.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Simulation Results");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON files", "*.json"));
        // Example: simulationId 7 suggests simulation-7-results.json.
        chooser.setInitialFileName("simulation-"+ info.simulationId + "-results.json");

        File file = SceneManager.fileDialogs().save(chooser, runStatusGrid.getScene().getWindow());
        // A null file means no target was chosen, so nothing is written.
        if (file == null) {
            return;
        }

        try {
            ConfigManager.saveSimulationResults(file.toPath(), info.results);
        } catch (Exception e) {
            // Any exception from saving ends here and is shown to the user instead of propagating.
            ErrorDialogController.showMessage("Export failed: " + e.getMessage());
        }

    }

}
