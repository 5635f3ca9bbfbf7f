/*
 * Shows a simulation's results in five JavaFX tables: four tables of key/value string pairs and
 * one table of general results. The constructor binds every column once. The key/value tables all
 * read Map.Entry key and value, and the general table formats each result's name, value and unit.
 * After that, displayRun refills the four per-run tables from RunPropertyTables for whichever run
 * the caller selects. renderGeneralResultsOnce fills the general table separately, from the first
 * run in a list that has general results.
 */
package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.desktop.ui.fields.RunPropertyTables;
import org.evsatix.utils.models.SimulationData;

/**
 * Renders the overview, attack, input, base and general result tabs.
 */
public final class PropertyTabsPresenter {

    private final TableView<Map.Entry<String, String>> overviewTable;
    private final TableView<Map.Entry<String, String>> attackTable;
    private final TableView<Map.Entry<String, String>> inputTable;
    private final TableView<Map.Entry<String, String>> baseTable;
    private final TableView<SimulationData.GeneralResult> generalTable;

    /** Wires the five property tables to their columns and keeps references for rendering. */
    public PropertyTabsPresenter(
            TableView<Map.Entry<String, String>> overviewTable,
            TableColumn<Map.Entry<String, String>, String> overviewKeyColumn,
            TableColumn<Map.Entry<String, String>, String> overviewValueColumn,
            TableView<Map.Entry<String, String>> attackTable,
            TableColumn<Map.Entry<String, String>, String> attackKeyColumn,
            TableColumn<Map.Entry<String, String>, String> attackValueColumn,
            TableView<Map.Entry<String, String>> inputTable,
            TableColumn<Map.Entry<String, String>, String> inputKeyColumn,
            TableColumn<Map.Entry<String, String>, String> inputValueColumn,
            TableView<Map.Entry<String, String>> baseTable,
            TableColumn<Map.Entry<String, String>, String> baseKeyColumn,
            TableColumn<Map.Entry<String, String>, String> baseValueColumn,
            TableView<SimulationData.GeneralResult> generalTable,
            TableColumn<SimulationData.GeneralResult, String> generalNameColumn,
            TableColumn<SimulationData.GeneralResult, String> generalValueColumn,
            TableColumn<SimulationData.GeneralResult, String> generalUnitColumn) {
        this.overviewTable = overviewTable;
        this.attackTable = attackTable;
        this.inputTable = inputTable;
        this.baseTable = baseTable;
        this.generalTable = generalTable;

        configureKeyValueColumns(overviewKeyColumn, overviewValueColumn);
        configureKeyValueColumns(attackKeyColumn, attackValueColumn);
        configureKeyValueColumns(inputKeyColumn, inputValueColumn);
        configureKeyValueColumns(baseKeyColumn, baseValueColumn);
        // Names and units go through Formatting.safe and the value through Formatting.num, so
        // these cells always show formatted text rather than raw objects.
        generalNameColumn.setCellValueFactory(c -> new SimpleStringProperty(Formatting.safe(c.getValue().getName())));
        generalValueColumn.setCellValueFactory(c -> new SimpleStringProperty(Formatting.num(c.getValue().getValue())));
        generalUnitColumn.setCellValueFactory(c -> new SimpleStringProperty(Formatting.safe(c.getValue().getUnit())));
    }

    private static void configureKeyValueColumns(TableColumn<Map.Entry<String, String>, String> keyColumn,
                                                 TableColumn<Map.Entry<String, String>, String> valueColumn) {
        // Shared by all four key/value tables: the key becomes the first column and the value the
        // second.
        keyColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getKey()));
        valueColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue()));
    }

    /** Renders the general results once, using the first run that carries them. */
    public void renderGeneralResultsOnce(List<SimulationData.SimulationRun> allRuns) {
        SimulationData.SimulationRun reference = null;
        for (SimulationData.SimulationRun run : allRuns) {
            // Runs with no simulation result, or with a result but no general results, are
            // skipped; the loop stops at the first run that has both.
            if (run.getSimulationResult() != null && run.getSimulationResult().getGeneralResults() != null) {
                reference = run;
                break;
            }
        }
        // An empty list or no matching run clears the table. Each call replaces the rows, and
        // nothing here stops it from being called again.
        generalTable.getItems().setAll(reference == null ? List.of()
                : reference.getSimulationResult().getGeneralResults());
    }

    /** Fills the per-run property tables (overview, input, base, attack) for the selected run. */
    public void displayRun(SimulationData.SimulationRun run) {
        // Each table is fully replaced, so rows from a previously displayed run never remain.
        fill(overviewTable, RunPropertyTables.overviewRows(run));
        fill(inputTable, RunPropertyTables.inputRows(run.getInputParameters()));
        fill(baseTable, RunPropertyTables.baseRows(run.getBaseConfig()));
        fill(attackTable, RunPropertyTables.attackRows(run.getAttackResult()));
    }

    private void fill(TableView<Map.Entry<String, String>> table, Map<String, String> rows) {
        // Entries are copied into a list so the table gets one row per map entry, in the map's
        // iteration order.
        table.getItems().setAll(new ArrayList<>(rows.entrySet()));
    }
}
