/*
 * Drives the configuration screen with TestFX as a user would, finding controls by node id and
 * button label and checking spinner values, table rows, the "● Unsaved" markers and the alert text
 * that AppTestBase collects. Each test runs one job in a fixed order, so later steps check that
 * earlier edits, saves, resets and loads took effect. Saved files go to a temporary directory, and
 * each is passed to answer just before the button that saves or loads it is clicked.
 */
package org.evsatix.desktop.controller.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.evsatix.desktop.AppTestBase;
import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.services.ConfigManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.matcher.control.LabeledMatchers;

/** The jobs of the configuration screen, clicked through as a user does. */
class ConfigJobsTest extends AppTestBase {

    @TempDir Path dir;

    /**
     * Searches only below the nodes with the given id and needs the label to match exactly, so a
     * button with the same text elsewhere on the screen is not picked up.
     */
    private Button button(String container, String text) {
        return from(lookup("#" + container).queryAll()).lookup(LabeledMatchers.hasText(text)).queryButton();
    }

    private Spinner<?> spinner(String id) {
        return lookup("#" + id).queryAs(Spinner.class);
    }

    private TableView<SimulationConfig> table() {
        return lookup("#simulationTable").queryTableView();
    }

    /** Types into the dialog's config id spinner and presses the dialog button. */
    private void fillDialog(String configId, String buttonText) {
        // The selector reaches the text field inside the s_configId control; eraseText(3) presses
        // backspace three times, so the old value is cleared only if it is at most three
        // characters long.
        clickOn(lookup("#s_configId .text-field").queryAs(javafx.scene.Node.class)).eraseText(3).write(configId);
        clickOn(lookup(".dialog-pane .button").match(LabeledMatchers.hasText(buttonText)).queryButton());
    }

    @Test
    void startShowsDefaultBaseConfigurationAndFilledCombos() throws Exception {
        // The expected spinner values come from the bundled default JSON, so the test follows
        // changes to the defaults instead of hard-coding them.
        BaseConfig defaults = ConfigManager.loadBaseConfig(ConfigManager.DEFAULT_BASE_CONFIG_JSON);
        assertEquals("EvsaTix", stage.getTitle());
        assertEquals(defaults.maxAllowedBlockchainLength, spinner("spin_blockchainLength").getValue());
        assertEquals(defaults.reliabilityObservationTimespan, spinner("spin_reliabilityTmespan").getValue());
        assertEquals(2, lookup("#b_simulationType").queryAs(ComboBox.class).getItems().size());
        assertEquals("Monte-Carlo", lookup("#b_simKind").queryAs(ComboBox.class).getValue());
        assertEquals("", text("#l_baseChanged"));
        assertEquals("", takeAlerts());
    }

    @Test
    void onboardingRunsOnceAndTutorialButtonReplaysIt() throws Exception {
        // This node lives in the user's real preference store and survives across runs, so the
        // flag is removed first to get a first-start state every time.
        Preferences prefs = Preferences.userNodeForPackage(ConfigController.class);
        prefs.remove("onboardingDone");
        // The property is set before restart and reset in the finally block because it is JVM-wide
        // and would otherwise keep onboarding on for later tests.
        System.setProperty("evsatix.onboarding.enabled", "true");
        try {
            restart();
            clickOn("Skip tutorial");
            assertTrue(prefs.getBoolean("onboardingDone", false));
            restart();
            assertTrue(lookup("Skip tutorial").tryQuery().isEmpty());
            clickOn("Tutorial");
            assertTrue(lookup("Skip tutorial").tryQuery().isPresent());
        } finally {
            System.setProperty("evsatix.onboarding.enabled", "false");
        }
    }

    private void restart() {
        // interact runs the call on the JavaFX application thread and waits for it, so the screen
        // goes through start again on the existing stage.
        interact(() -> start(stage));
    }

    @Test
    void baseConfigurationValidatesResetsSavesAndLoads() {
        Spinner<?> length = spinner("spin_blockchainLength");
        clickOn(length.getEditor()).eraseText(3).write("abc");
        assertTrue(length.getStyleClass().contains("error"));
        assertEquals("Blockchain length must be between 1 and 1000", length.getTooltip().getText());
        // Moving focus to another spinner makes the length editor show 30 again and drops the
        // error style, so the invalid text is not kept.
        clickOn(spinner("spin_nakamoto").getEditor());
        assertEquals("30", length.getEditor().getText());
        assertFalse(length.getStyleClass().contains("error"));

        clickOn(spinner("spin_monteCarloRound").getEditor()).eraseText(5).write("7");
        clickOn(length.getEditor());
        assertEquals("● Unsaved", text("#l_baseChanged"));
        File saved = dir.resolve("base.json").toFile();
        answer(saved);
        clickOn(button("baseConfigActions", "Save"));
        assertEquals("", text("#l_baseChanged"));
        assertTrue(saved.exists());

        // New sets the rounds back to 100 without touching the file, so the following Load can
        // only show 7 if it read it from base.json.
        clickOn(button("baseConfigActions", "New"));
        assertEquals(100, spinner("spin_monteCarloRound").getValue());
        answer(saved);
        clickOn(button("baseConfigActions", "Load"));
        assertEquals(7, spinner("spin_monteCarloRound").getValue());
        assertEquals("", text("#l_baseChanged"));
    }

    @Test
    void simulationTableAddEditDeleteSaveAndLoad() throws Exception {
        clickOn(button("rowActions", "Add"));
        fillDialog("4", "Cancel");
        assertEquals(0, table().getItems().size());
        assertEquals("", text("#l_simChanged"));

        clickOn(button("rowActions", "Add"));
        fillDialog("4", "OK");
        assertEquals(1, table().getItems().size());
        assertEquals(4, table().getItems().get(0).configId);
        assertEquals("● Unsaved", text("#l_simChanged"));
        // Rows are compared as GSON JSON, which covers every field without needing equals on
        // SimulationConfig; the snapshot still holds id 4, taken before the edit to 9.
        String savedRow = SimulationData.GSON.toJson(table().getItems().get(0));

        File csv = dir.resolve("table.csv").toFile();
        answer(csv);
        clickOn(button("csvActions", "Save CSV"));
        assertEquals("", text("#l_simChanged"));

        // Selection goes through interact because the table belongs to the JavaFX thread; Edit and
        // Delete then act on this row.
        interact(() -> table().getSelectionModel().select(0));
        clickOn(button("rowActions", "Edit"));
        fillDialog("9", "OK");
        assertEquals(9, table().getItems().get(0).configId);
        assertEquals("● Unsaved", text("#l_simChanged"));

        interact(() -> table().getSelectionModel().select(0));
        clickOn(button("rowActions", "Delete"));
        assertEquals(0, table().getItems().size());

        answer(csv);
        clickOn(button("csvActions", "Load CSV"));
        assertEquals(List.of(savedRow), table().getItems().stream().map(SimulationData.GSON::toJson).toList());
        assertEquals("", text("#l_simChanged"));

        Files.writeString(csv.toPath(), Files.readString(csv.toPath()) + "5,x,0,10,0.5,1,1,8,8,0\n");
        answer(csv);
        clickOn(button("csvActions", "Load CSV"));
        assertTrue(takeAlerts().contains("line 3"));
        assertEquals(1, table().getItems().size());
    }
}
