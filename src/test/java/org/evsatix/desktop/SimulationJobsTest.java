/*
 * Runs simulation groups through the configuration, progress and results screens, reading labels,
 * chips and the results held by ResultsController. A LogSubscriber registered around each test
 * records every log event. It can also hold the simulation thread at chosen messages until the
 * test releases a semaphore permit, so states in the middle of a group can be asserted. Tests set
 * the held prefixes before starting a run, release one permit per hold, and wait up to 15 seconds
 * for each screen they expect. The last test runs a SimulationHandler directly to produce a
 * results file to import.
 */
package org.evsatix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.stage.Window;

import org.evsatix.core.logging.LogBroadcaster;
import org.evsatix.core.logging.LogSubscriber;
import org.evsatix.core.simulation.SimulationHandler;
import org.evsatix.desktop.controller.results.ResultsController;
import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.models.SimulationMode;
import org.evsatix.utils.services.ConfigManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** The jobs of running a simulation group, through the configuration and results screens. */
class SimulationJobsTest extends AppTestBase {

    /**
     * JUnit injects a temporary folder for the export and import files.
     */
    @TempDir Path dir;

    /** Holds the simulation thread at log events starting with one of {@link #holds} until passed. */
    private final Semaphore pass = new Semaphore(0);
    /**
     * Prefixes of the messages to hold at; with an empty list the gate only records. It is set
     * before the run starts, and the gate reads it on the simulation thread.
     */
    private List<String> holds = List.of();
    /**
     * A copy-on-write list, so the test thread can iterate it while the simulation thread appends.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final LogSubscriber gate = e -> {
        // Each entry is the level, a space and the message, for example "ERROR Simulation (ID 2)
        // failed", as the failure test expects.
        logged.add(e.level() + " " + e.message());
        // The prefixes end in a comma. So "Simulation (ID 1," does not match "Simulation (ID 1)
        // finished" or a message about run 10.
        if (holds.stream().anyMatch(e.message()::startsWith)) {
            try {
                // Each held event consumes one permit. The result of tryAcquire is ignored, so
                // after 10 seconds without a permit the thread carries on instead of hanging.
                pass.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    };

    @BeforeEach
    void subscribeGate() {
        LogBroadcaster.subscribe(gate);
    }

    @AfterEach
    void unsubscribeGate() {
        // Ten permits free any simulation thread still held when a test ends, before the gate
        // stops receiving events.
        pass.release(10);
        LogBroadcaster.unsubscribe(gate);
    }

    private static File data(String name) {
        // A relative path is resolved against the working directory, so the tests must run from
        // the project root.
        return new File("src/test/resources/simulation/" + name);
    }

    /** Loads the small base configuration (3 rounds, chain of 5) and the given table. */
    private void prepare(String csv) {
        // Each file is handed to answer before the button that asks for it.
        answer(data("base.json"));
        clickOn("Load");
        answer(data(csv));
        clickOn("Load CSV");
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition and throws TimeoutException after 15 seconds.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
    }

    private void runToResults(String csv) throws Exception {
        prepare(csv);
        clickOn("#b_runSimulation");
        // The results screen is recognised by its run status grid appearing.
        waitFor(() -> lookup("#runStatusGrid").tryQuery().isPresent());
    }

    private List<String> chipStyles() {
        // The inline styles of the chips, one per run, in grid order.
        return lookup("#runStatusGrid").queryAs(FlowPane.class).getChildren().stream()
                .map(n -> n.getStyle()).collect(Collectors.toList());
    }

    @Test
    void runWithEmptyTableIsRefused() {
        clickOn("#b_runSimulation");
        // Without a loaded table, the run is refused with an alert, and the run button still being
        // present shows the configuration screen remains.
        assertTrue(takeAlerts().contains("No simulation configuration file loaded"));
        assertTrue(lookup("#b_runSimulation").tryQuery().isPresent());
    }

    @Test
    void groupShowsProgressThenResults() throws Exception {
        // Runs 1 and 3 are held at their first matching event. The first release lets run 1 finish
        // and run 2 run through, stopping at run 3.
        holds = List.of("Simulation (ID 1,", "Simulation (ID 3,");
        prepare("rows.csv");
        clickOn("#b_runSimulation");
        waitFor(() -> lookup("#cancelButton").tryQuery().isPresent());
        pass.release();
        // The log areas are captured once, while the progress screen shows.
        List<TextArea> logs = List.copyOf(lookup(".text-area").queryAllAs(TextArea.class));
        // While run 3 is held, the counter reads "2 / 3", the bar is at 2/3, and every log area
        // already shows run 2's finish.
        waitFor(() -> text("#currentSimulationLabel").equals("2 / 3")
                && logs.stream().allMatch(a -> a.getText().contains("Simulation (ID 2) finished")));
        assertEquals("RUNNING", text("#statusLabel"));
        assertEquals(2 / 3.0, lookup("#progressBar").queryAs(ProgressBar.class).getProgress(), 1e-9);
        assertTrue(logs.stream().anyMatch(a -> a.getText()
                .contains("[INFO] org.evsatix.core.simulation.SimulationHandler - Simulation (ID 2) finished")));

        // The second release lets run 3 finish; every chip must then carry the same colour in its
        // style.
        pass.release();
        waitFor(() -> lookup("#runStatusGrid").tryQuery().isPresent());
        assertEquals("All 3 simulations completed successfully", text("#statusBanner"));
        assertEquals("3 finished", text("#statsLabel"));
        assertTrue(chipStyles().stream().allMatch(s -> s.contains("#3fa34d")));
    }

    @Test
    void missingModelFolderEndsRedWithReason() throws Exception {
        // The missing.csv table refers to config id 99, whose model folder threesim-99 does not
        // exist, so run 2 fails while runs 1 and 3 finish.
        runToResults("missing.csv");
        assertEquals("2 finished    1 failed", text("#statsLabel"));
        assertTrue(chipStyles().get(1).contains("#d64545"));
        // Clicking the failed chip raises an alert naming the config id and the folder, and the
        // log holds an ERROR entry for run 2.
        clickOn("Simulation (ID 2)");
        String alert = takeAlerts();
        assertTrue(alert.contains("config_id 99) failed") && alert.contains("threesim-99"), alert);
        assertTrue(logged.stream().anyMatch(l -> l.startsWith("ERROR Simulation (ID 2) failed")), logged::toString);

        SimulationInfo info = ResultsController.getInfo();
        // Only finished runs have results, and the result of run 1 carries the model file path
        // under data/testmodels/threesim-1.
        assertEquals(List.of(1, 3), info.results.stream().map(r -> r.runId).toList());
        assertEquals(Path.of("data/testmodels/threesim-1/Net.blockchainsystem"),
                Path.of(info.results.get(0).inputParameters.blockchainSystemModelFilePath));
        assertNull(info.runs.get(0).config.blockchainSystemModelFilePath, "the table row is not changed");
    }

    @Test
    void cancelEndsCurrentRunAndCancelsTheRest() throws Exception {
        holds = List.of("Simulation (ID 1,");
        prepare("rows.csv");
        clickOn("#b_runSimulation");
        waitFor(() -> lookup("#cancelButton").tryQuery().isPresent());
        // Cancel is clicked while run 1 is still held at its first event, so the status shows
        // CANCELLING before that run can end.
        clickOn("#cancelButton");
        assertTrue(text("#statusLabel").startsWith("CANCELLING"));
        pass.release();

        waitFor(() -> lookup("#runStatusGrid").tryQuery().isPresent());
        assertEquals("Simulation group cancelled after 1 of 3 simulations", text("#statusBanner"));
        assertTrue(lookup("#statusBanner").query().getStyle().contains("#fff4e5"));
        assertEquals("1 finished    2 cancelled", text("#statsLabel"));
        SimulationInfo info = ResultsController.getInfo();
        assertEquals(List.of(RunStatus.FINISHED, RunStatus.CANCELLED, RunStatus.CANCELLED),
                info.runs.stream().map(r -> r.status).toList());
        assertEquals(1, info.results.size());
    }

    @Test
    void attackModeAndSingleType() throws Exception {
        prepare("rows.csv");
        // The Single choice ends up in each result's baseConfig.simulationType, and ATTACK in the
        // mode label; every run carries an attackResult.
        clickOn("#b_simKind").clickOn("Single");
        clickOn("#b_simulationType").clickOn("ATTACK");
        clickOn("#b_runSimulation");
        waitFor(() -> lookup("#runStatusGrid").tryQuery().isPresent());

        assertEquals("mode: ATTACK", text("#modeLabel"));
        List<SimulationData.SimulationRun> results = ResultsController.getInfo().results;
        assertEquals(3, results.size());
        for (SimulationData.SimulationRun run : results) {
            assertNotNull(run.attackResult);
            assertEquals("Single", run.baseConfig.simulationType);
        }
    }

    @Test
    void resultsExportDetailsAndNewSimulation() throws Exception {
        runToResults("rows.csv");
        File export = dir.resolve("export.json").toFile();
        answer(export);
        clickOn("#b_exportResults");
        // The exported file is read back through ConfigManager and must hold all three runs in id
        // order.
        assertEquals(List.of(1, 2, 3), ConfigManager.loadSimulationResults(export.toPath()).stream()
                .map(SimulationData.SimulationRun::getRunId).collect(Collectors.toList()));

        // A chip and the details button each open one new window. The window list is copied first,
        // so only the windows added by the click are hidden afterwards.
        for (String opener : List.of("Simulation (ID 1)", "#b_showDetails")) {
            List<Window> before = List.copyOf(listWindows());
            clickOn(opener);
            waitFor(() -> listWindows().size() == before.size() + 1);
            assertEquals("", takeAlerts());
            interact(() -> listWindows().stream().filter(w -> !before.contains(w)).toList().forEach(Window::hide));
        }

        clickOn("#b_newSimulation");
        // New simulation returns to the configuration screen, which is recognised by its run
        // button.
        waitFor(() -> lookup("#b_runSimulation").tryQuery().isPresent());
    }

    @Test
    void importResults() throws Exception {
        // A default config run directly through a SimulationHandler, without the UI, gives a
        // one-run results file to import. The handler is shut down once the run has finished.
        SimulationHandler handler = new SimulationHandler();
        SimulationInfo info = handler.getSimulation(
                handler.submit(List.of(new SimulationConfig()), new BaseConfig(), null, SimulationMode.NORMAL));
        waitFor(() -> info.status == RunStatus.FINISHED);
        handler.shutdown();
        Path file = dir.resolve("results.json");
        ConfigManager.saveSimulationResults(file, info.results);

        answer(file.toFile());
        clickOn("#b_importResults");
        waitFor(() -> lookup("#runStatusGrid").tryQuery().isPresent());
        assertEquals("All 1 simulations completed successfully", text("#statusBanner"));
        assertEquals("simulation group ID: 0", text("#idLabel"));

        clickOn("#b_newSimulation");
        // A file holding an empty JSON array is refused with an alert.
        Path empty = Files.writeString(dir.resolve("empty.json"), "[]");
        answer(empty.toFile());
        clickOn("#b_importResults");
        assertTrue(takeAlerts().contains("The selected file contains no simulation results."));
    }
}
