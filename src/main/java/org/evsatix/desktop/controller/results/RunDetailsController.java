/*
 * Drives the detail dialog for one simulation group: init fills the run selector, property tables
 * and metric trees from the given runs, then computes Pareto points from ResultsController's
 * results and loads the cube into its pane. Selector choices, cube clicks and filter changes all
 * end in the selector's listener, which calls displayRun to set currentRun and redraw the tabs.
 * Filter and cube callbacks push shared state (filteredRuns, currentRun, paretoPointByRunId,
 * highlightedRunIds) to the presenters and redraw only charts with an active metric or parameter.
 * The FXML handlers use collaborators created in init, so init must run first.
 */
package org.evsatix.desktop.controller.results;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.evsatix.core.analysis.ParetoAnalyzer;
import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.core.analysis.ParetoSelection;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.filter.FilterField;
import org.evsatix.desktop.service.filter.SelectMetric;
import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.desktop.ui.ParetoStatusColor;
import org.evsatix.desktop.ui.SceneManager;
import org.evsatix.desktop.ui.TutorialOverlay;
import org.evsatix.desktop.ui.resultPresenter.AverageComparisonPresenter;
import org.evsatix.desktop.ui.resultPresenter.InputParameterComparisonPresenter;
import org.evsatix.desktop.ui.resultPresenter.MetricStatsTablePresenter.MetricStat;
import org.evsatix.desktop.ui.resultPresenter.PropertyTabsPresenter;
import org.evsatix.desktop.ui.resultPresenter.RoundsPresenter;
import org.evsatix.desktop.ui.resultPresenter.RunFilterPanel;
import org.evsatix.utils.models.SimulationData.GeneralResult;
import org.evsatix.utils.models.SimulationData.SimulationResult;
import org.evsatix.utils.models.SimulationData.SimulationRun;
import org.evsatix.utils.models.SimulationInfo;

/**
 * Dialog for one simulation of the results view.
 *
 * <p>The controller is deliberately thin: it wires the JavaFX components
 * together and reacts to user events. All nontrivial work is delegated to
 * dedicated collaborators: {@link PropertyTabsPresenter} (key/value tables),
 * {@link AverageComparisonPresenter} and {@link RoundsPresenter} (the two
 * metric trees with their charts), {@link RunFilterPanel} (sidebar
 * filtering and the list of simulations to highlight), and the
 * {@link ParetoViewController} for the cube.
 */
public class RunDetailsController {

    // -- Header -----------------------------------------------------------

    @FXML private Label titleLabel;
    /**
     * Shows simulation time and memory of the displayed run, written in displayRun.
     */
    @FXML private Label subtitleLabel;
    /**
     * Holds the no-data or no-result message; displayRun clears it before deciding whether a new
     * message applies.
     */
    @FXML private Label emptyLabel;
    /**
     * Single entry point for showing a run: every path that changes the displayed simulation
     * selects an item here, and its selection listener calls displayRun.
     */
    @FXML private ComboBox<SimulationRun> runSelector;

    // -- Filter sidebar (layout and behaviour live in RunFilterPanel) -----

    @FXML private SplitPane filterSidebar;
    /**
     * Also fired by the tutorial to open the sidebar before steps that point into it.
     */
    @FXML private ToggleButton filterToggleButton;
    @FXML private TreeView<FilterField> filterFieldTree;
    @FXML private ComboBox<String> filterOperatorCombo;
    @FXML private TextField filterValueField;
    @FXML private FlowPane activeFiltersPane;
    @FXML private Label filterStatusLabel;
    /** List of simulations; checking one highlights it in the cube and the charts. */
    @FXML private ListView<ParetoPoint> runListView;

    // -- Tabs and tables --------------------------------------------------

    @FXML private TabPane mainTabPane;
    /**
     * Selected right after the first run is shown, so the dialog opens on the averages view.
     */
    @FXML private Tab averageTab;
    @FXML private Tab overviewTab;
    @FXML private Tab generalTab;
    @FXML private Tab baseTab;
    @FXML private Tab inputTab;
    @FXML private Tab attackTab;
    /**
     * The tutorial switches to this tab for both of its rounds steps.
     */
    @FXML private Tab roundsTab;

    /**
     * These key/value tables and the general table are owned by PropertyTabsPresenter after
     * initPresenters; this controller only reads the input table's selection.
     */
    @FXML private TableView<Map.Entry<String, String>> overviewTable;
    @FXML private TableColumn<Map.Entry<String, String>, String> overviewKeyColumn;
    @FXML private TableColumn<Map.Entry<String, String>, String> overviewValueColumn;

    @FXML private TableView<Map.Entry<String, String>> attackTable;
    @FXML private TableColumn<Map.Entry<String, String>, String> attackKeyColumn;
    @FXML private TableColumn<Map.Entry<String, String>, String> attackValueColumn;

    @FXML private TableView<Map.Entry<String, String>> inputTable;
    @FXML private TableColumn<Map.Entry<String, String>, String> inputKeyColumn;
    @FXML private TableColumn<Map.Entry<String, String>, String> inputValueColumn;

    /**
     * Chart and reference line handed to InputParameterComparisonPresenter, redrawn for the key of
     * the selected input table row.
     */
    @FXML private BarChart<String, Number> inputComparisonChart;
    @FXML private Line inputReferenceLine;

    @FXML private TableView<Map.Entry<String, String>> baseTable;
    @FXML private TableColumn<Map.Entry<String, String>, String> baseKeyColumn;
    @FXML private TableColumn<Map.Entry<String, String>, String> baseValueColumn;

    @FXML private TableView<GeneralResult> generalTable;
    @FXML private TableColumn<GeneralResult, String> generalNameColumn;
    @FXML private TableColumn<GeneralResult, String> generalValueColumn;
    @FXML private TableColumn<GeneralResult, String> generalUnitColumn;

    /**
     * Tree, columns, chart and reference line are all passed to AverageComparisonPresenter, whose
     * metric selection calls back into updateAverageChart.
     */
    @FXML private TreeTableView<MetricStat> averageTable;
    @FXML private TreeTableColumn<MetricStat, String> averageNameColumn;
    @FXML private TreeTableColumn<MetricStat, String> averageValueColumn;
    @FXML private TreeTableColumn<MetricStat, String> averageUnitColumn;
    @FXML private TreeTableColumn<MetricStat, String> averageStdColumn;
    @FXML private TreeTableColumn<MetricStat, String> averageCovColumn;
    @FXML private BarChart<String, Number> averageComparisonChart;
    @FXML private Line averageReferenceLine;

    @FXML private TreeTableView<MetricStat> roundsTable;
    @FXML private TreeTableColumn<MetricStat, String> roundsNameColumn;
    @FXML private TreeTableColumn<MetricStat, String> roundsAverageColumn;
    @FXML private TreeTableColumn<MetricStat, String> roundsUnitColumn;
    @FXML private TreeTableColumn<MetricStat, String> roundsStdColumn;
    @FXML private TreeTableColumn<MetricStat, String> roundsCovColumn;
    /**
     * Draws either the current run alone or all filtered runs, depending on roundsShowAllCheckBox.
     */
    @FXML private LineChart<String, Number> roundComparisonChart;
    /**
     * Toggling it redraws the rounds chart for the selected metric without changing the tree.
     */
    @FXML private CheckBox roundsShowAllCheckBox;

    /**
     * Container into which SceneManager.loadParetoView places the cube; the returned controller is
     * kept in paretoController.
     */
    @FXML private StackPane p_ParetoCube;

    // -- Collaborators ----------------------------------------------------

    private RunFilterPanel filterPanel;
    /**
     * Created in initPresenters, so these exist even when init returns early for empty input.
     */
    private PropertyTabsPresenter propertyTabs;
    private AverageComparisonPresenter averagesPresenter;
    private RoundsPresenter roundsPresenter;

    private InputParameterComparisonPresenter inputParameterPresenter;

    /**
     * Stays null when no runs were given or the Pareto analysis yields nothing; displayRun checks
     * for that before using it.
     */
    private ParetoViewController paretoController;

    // -- State ------------------------------------------------------------

    /** The runs currently in scope (after filtering) - basis for averages and charts. */
    private List<SimulationRun> filteredRuns;
    /** The simulation currently shown in the detail tabs. */
    private SimulationRun currentRun;

    /** Pareto point of every run, keyed by its run id. */
    private Map<Integer, ParetoPoint> paretoPointByRunId = Map.of();

    /** All simulations of this group by id (for cube selection). */
    private Map<Integer, SimulationRun> runById = Map.of();

    /** Ids of all ticked simulations, highlighted in every chart. */
    private final Set<Integer> highlightedRunIds = new HashSet<>();

    // =====================================================================
    // Initialization
    // =====================================================================

    /**
     * Wires the collaborators, renders the static data and selects the
     * initially shown simulation.
     */
    public void init(List<SimulationRun> runs, SimulationRun initialRun) {
        // Both run before the empty check so that every collaborator exists even if the dialog
        // only shows the empty message.
        initPresenters();
        initFilterPanel();

        // On empty input filteredRuns stays null and no selector, cube or handler is set up; the
        // dialog just shows the message.
        if (runs == null || runs.isEmpty()) {
            emptyLabel.setText("No result data available for this simulation.");
            return;
        }

        // The full list is the initial scope; later filter results replace it through
        // setFilteredRuns.
        this.filteredRuns = runs;
        // The merge function keeps the first run when two share an id, so duplicate ids do not
        // throw.
        this.runById = runs.stream()
                .collect(Collectors.toMap(SimulationRun::getRunId, r -> r, (a, b) -> a));

        propertyTabs.renderGeneralResultsOnce(runs);

        // Mean values over all rounds of each simulation; every metric is
        // mapped to its trilemma axis for the presenters.
        AverageMetricsIndex averageIndex = AverageMetricsIndex.build(runs);
        // The same index also feeds the filter panel below, so metric filters and averages share
        // one computation.
        averagesPresenter.setAverageIndex(averageIndex);
        // Insertion order is kept, and a metric listed under several axes ends with the last one
        // written: a metric in both the security and scalability lists maps to "Scalability".
        Map<String, String> axisMapping = new LinkedHashMap<>();
        for (String m : ParetoSelection.all().decentralizationMetrics())
            axisMapping.put(m, "Decentralization");
        for (String m : ParetoSelection.all().securityMetrics())
            axisMapping.put(m, "Security");
        for (String m : ParetoSelection.all().scalabilityMetrics())
            axisMapping.put(m, "Scalability");
        averagesPresenter.setCategoryMapping(axisMapping);
        roundsPresenter.setCategoryMapping(axisMapping);

        // Filled before the selector so filter fields are ready when the first run is shown.
        filterPanel.initialize(runs, averageIndex);
        configureRunSelector(runs);

        // Selecting a run shows it via the selector listener.
        SimulationRun toShow = initialRun != null && runs.contains(initialRun) ? initialRun : runs.get(0);
        // Fires the selector listener, so displayRun runs here with paretoController still null;
        // the cube selection is therefore set explicitly once the cube is loaded. A missing or
        // foreign initialRun falls back to the first run.
        runSelector.getSelectionModel().select(toShow);
        // Open on the Averages tab.
        if (mainTabPane != null && averageTab != null)
            mainTabPane.getSelectionModel().select(averageTab);

        // Pareto analysis uses the results held by ResultsController, not the runs passed in; if
        // it cannot run, the detail tabs still work but there is no cube, highlight handler or
        // metric wiring.
        SimulationInfo info = ResultsController.getInfo();
        if (info == null || info.results.isEmpty()) {
            ErrorDialogController.showMessage("No results available for a Pareto analysis.");
            return;
        }
        List<ParetoPoint> points = ParetoAnalyzer.analyze(info.results);
        if (points.isEmpty()) {
            ErrorDialogController.showMessage("The results contain no evaluable metrics for a Pareto analysis.");
            return;
        }

        // Unlike runById there is no merge function, so two points with the same run id make toMap
        // throw IllegalStateException.
        this.paretoPointByRunId = points.stream()
                .collect(Collectors.toMap(ParetoPoint::runId, p -> p));
        // Pareto points of all runs go to every presenter.
        averagesPresenter.setParetoPoints(paretoPointByRunId);
        roundsPresenter.setParetoPoints(paretoPointByRunId);
        inputParameterPresenter.setParetoPoints(paretoPointByRunId);
        // The selector button was drawn by displayRun before any points existed, so it is redrawn
        // now to pick up the status colour; the rounds category values likewise need the points.
        refreshSelectorButton();
        if (currentRun != null)
            roundsPresenter.refreshCategoryValues(currentRun);
        // Built from every analysed result so the cube and the check list can label points with
        // their configuration id.
        Map<Integer, Integer> configIdByRunId = new HashMap<>();
        for (SimulationRun run : info.results)
            configIdByRunId.put(run.getRunId(), run.getConfigId());
        // Only now is the cube available, so the run already shown by the selector is marked in it
        // next.
        paretoController = SceneManager.loadParetoView(p_ParetoCube, points, configIdByRunId);
        if (currentRun != null)
            paretoController.setSelectedRun(currentRun.getRunId());

        // Ticking a simulation highlights it in the cube and in every chart.
        filterPanel.setHighlightHandler((runId, is) -> {
            // The same set instance is handed to all three presenters after each change, then only
            // charts with a selected metric or parameter are redrawn.
            paretoController.setRunHighlight(runId, is);
            if (is) highlightedRunIds.add(runId);
            else highlightedRunIds.remove(runId);
            averagesPresenter.setHighlightedRunIds(highlightedRunIds);
            roundsPresenter.setHighlightedRunIds(highlightedRunIds);
            inputParameterPresenter.setHighlightedRunIds(highlightedRunIds);
            String selectedAverageMetric = averagesPresenter.selectedMetricName();
            if (selectedAverageMetric != null)
                updateAverageChart(selectedAverageMetric);
            String selectedRoundMetric = roundsPresenter.selectedMetricName();
            if (selectedRoundMetric != null)
                updateRoundChart(selectedRoundMetric);
            var selectedInputParam = inputTable.getSelectionModel().getSelectedItem();
            if (selectedInputParam != null)
                updateInputParameterChart(selectedInputParam.getKey());
        });
        // The check list gets its view first and its points second; it uses the same config
        // mapping as the cube.
        filterPanel.setParetoList(runListView);
        filterPanel.initParetoList(points, configIdByRunId);

        // Callbacks are registered before the initial metric selection is applied, then the stored
        // selection from SelectMetric is pushed once so the trees start in sync with the cube.
        paretoController.setOnPointsChanged(this::onParetoPointsChanged);
        paretoController.setOnPointClicked(this::selectRunFromCube);
        paretoController.setOnMetricChanged(this::applyMetricSelection);
        applyMetricSelection(SelectMetric.getSelection());
        // The cube's visibility toggles drive the averages, rounds and input
        // parameter charts together - one handler keeps the three in sync.
        paretoController.setOnFrontVisibilityChanged(visible -> applyParetoVisibility());
        // Both handlers ignore the flag they receive and re-read both states, since each presenter
        // needs front and dominated visibility together.
        paretoController.setOnDominatedVisibilityChanged(visible -> applyParetoVisibility());
        applyParetoVisibility();
    }

    /** Creates the tab presenters and hooks their selection listeners. */
    private void initPresenters() {
        // Receives all key/value tables and the general table; later only displayRun and
        // renderGeneralResultsOnce are called on it.
        propertyTabs = new PropertyTabsPresenter(overviewTable, overviewKeyColumn, overviewValueColumn, attackTable,
                attackKeyColumn, attackValueColumn, inputTable, inputKeyColumn, inputValueColumn, baseTable,
                baseKeyColumn, baseValueColumn, generalTable, generalNameColumn, generalValueColumn, generalUnitColumn);
        averagesPresenter = new AverageComparisonPresenter(averageTable, averageNameColumn, averageValueColumn,
                averageUnitColumn, averageStdColumn, averageCovColumn, averageComparisonChart, averageReferenceLine);
        // Selecting a metric in the averages tree redraws its chart against the current
        // filteredRuns and currentRun.
        averagesPresenter.onMetricSelected(this::updateAverageChart);
        roundsPresenter = new RoundsPresenter(roundsTable, roundsNameColumn, roundsAverageColumn, roundsUnitColumn,
                roundsStdColumn, roundsCovColumn, roundComparisonChart);
        roundsPresenter.onMetricSelected(this::updateRoundChart);
        // Uses the metric already selected in the rounds tree; with none selected the toggle has
        // no visible effect until one is picked.
        roundsShowAllCheckBox.selectedProperty().addListener((obs, was, is) -> {
            String selectedRoundMetric = roundsPresenter.selectedMetricName();
            if (selectedRoundMetric != null)
                updateRoundChart(selectedRoundMetric);
        });
        inputParameterPresenter = new InputParameterComparisonPresenter(inputComparisonChart, inputReferenceLine);
        // Null selections, for example while the table is refilled for another run, are ignored so
        // the chart is not redrawn with a missing key.
        inputTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null)
                updateInputParameterChart(newSel.getKey());
        });
    }

    /** Creates the filter sidebar and routes its result back to this controller. */
    private void initFilterPanel() {
        // Receives only the sidebar controls; the run check list is attached later in init, and
        // only when the Pareto analysis succeeds.
        filterPanel = new RunFilterPanel(filterSidebar, filterToggleButton, filterFieldTree, filterOperatorCombo,
                filterValueField, activeFiltersPane, filterStatusLabel);
        // Every filter change replaces filteredRuns and the selector items through
        // setFilteredRuns.
        filterPanel.setOnFilteredRunsChanged(this::setFilteredRuns);
    }

    /** Pushes the current metric selection to the averages and rounds presenters. */
    private void applyMetricSelection(ParetoSelection selection) {
        averagesPresenter.applyMetricSelection(selection);
        roundsPresenter.applyMetricSelection(selection);
    }

    /** Pushes the current cube visibility state to every presenter. */
    private void applyParetoVisibility() {
        // Both flags are read from the cube each time, so the presenters always receive the cube's
        // actual state rather than a cached one.
        boolean frontVisible = paretoController.isFrontVisible();
        boolean dominatedVisible = paretoController.isDominatedVisible();
        averagesPresenter.applyParetoVisibility(frontVisible, dominatedVisible);
        roundsPresenter.applyParetoVisibility(frontVisible, dominatedVisible);
        inputParameterPresenter.applyParetoVisibility(frontVisible, dominatedVisible);
    }

    /** Cube point click: jumps to the matching simulation in the selector. */
    private void selectRunFromCube(int runId) {
        // Ids without a run in this group are ignored.
        SimulationRun run = runById.get(runId);
        if (run == null) return;
        // A run removed from the selector by a filter is appended back so the clicked point can
        // still be shown; filteredRuns is left unchanged.
        if (!runSelector.getItems().contains(run)) runSelector.getItems().add(run);
        runSelector.getSelectionModel().select(run);
    }

    // =====================================================================
    // Tutorial
    // =====================================================================

    /**
     * Opens the tutorial overlay for this dialog. Filters are opened and tabs
     * are switched along the way so every highlighted area is visible.
     */
    @FXML
    private void showTutorial() {
        // The third argument is passed as null here.
        TutorialOverlay.show(titleLabel.getScene(), tutorialSteps(), null);
    }

    /**
     * Each step names an area and explains it; steps with a Runnable switch tabs or open the
     * sidebar for that step, and some add a colour legend taken from ParetoStatusColor.
     */
    private List<TutorialOverlay.Step> tutorialSteps() {
        // Fires the toggle only when it is not selected, so consecutive filter steps leave the
        // sidebar open instead of toggling it closed.
        Runnable openFilters = () -> {
            if (!filterToggleButton.isSelected()) filterToggleButton.fire();
        };
        // Shared by both rounds steps because the checkbox sits on the same tab.
        Runnable showRounds = () -> mainTabPane.getSelectionModel().select(roundsTab);

        return List.of(
                new TutorialOverlay.Step("runHeader",
                        "The header shows which simulation you are looking at - its ID matches the "
                                + "config_id of your configuration table - plus how long the simulation took "
                                + "and how much memory it used."),
                new TutorialOverlay.Step("runSelector",
                        "Switch between the simulations of this simulation group here. All tabs follow the "
                                + "selected simulation, and the cube and the charts mark it in this colour:",
                        null, TutorialOverlay.legendOf(ParetoStatusColor.SELECTED)),
                new TutorialOverlay.Step("overviewTable",
                        "Overview: the key facts of this simulation at a glance - IDs, timing, memory, the "
                                + "simulated model and the settings the simulation was executed with.",
                        () -> mainTabPane.getSelectionModel().select(overviewTab)),
                new TutorialOverlay.Step("generalTable",
                        "General results: metrics computed from the structure of the simulated network "
                                + "rather than from the rounds, for example the Nakamoto coefficient and the "
                                + "geographical diversity.",
                        () -> mainTabPane.getSelectionModel().select(generalTab)),
                new TutorialOverlay.Step("baseTable",
                        "Base config: the base configuration this simulation was executed with - simulation "
                                + "type, Monte-Carlo rounds, blockchain length and the metric settings.",
                        () -> mainTabPane.getSelectionModel().select(baseTab)),
                new TutorialOverlay.Step("inputTable",
                        "Input parameters: the parameters of this particular simulation, i.e. its row of the "
                                + "configuration table. Select a parameter to compare its value across all "
                                + "simulations in the bar chart below.",
                        () -> mainTabPane.getSelectionModel().select(inputTab)),
                new TutorialOverlay.Step("attackTable",
                        "Attack: the outcome of an attack simulation - how often the attacker and how often "
                                + "the honest network won. This tab stays empty for normal simulations.",
                        () -> mainTabPane.getSelectionModel().select(attackTab)),
                new TutorialOverlay.Step("averageTable",
                        "Averages: every metric averaged over the Monte-Carlo rounds, with its standard "
                                + "deviation and coefficient of variation. Select a metric to compare it "
                                + "across the simulations in the chart below.",
                        () -> mainTabPane.getSelectionModel().select(averageTab)),
                new TutorialOverlay.Step("roundsTable",
                        "Rounds: the same metrics, but round by round for this simulation. Select a metric "
                                + "to see its course over the rounds as a line in the chart.",
                        showRounds),
                new TutorialOverlay.Step("roundsShowAllCheckBox",
                        "Show all simulations - easy to miss: ticked, the chart overlays the lines of every "
                                + "simulation so you can compare them; unticked, it shows only the selected "
                                + "simulation.",
                        showRounds),
                new TutorialOverlay.Step("filterToggleButton",
                        "Filters opens a sidebar to narrow down the simulations you are analysing.",
                        openFilters),
                new TutorialOverlay.Step("filterBox",
                        "Filter simulations by any parameter or metric: pick a field in the tree, an "
                                + "operator and a value, then Add filter. Only matching simulations remain "
                                + "in the simulation selector, the charts and the cube. Clear all removes "
                                + "every filter.",
                        openFilters),
                new TutorialOverlay.Step("runListView",
                        "Simulations (check to highlight): tick a simulation to mark it in the cube and in "
                                + "the charts, so you can follow it across all views. Ticked simulations get "
                                + "this colour:",
                        openFilters, TutorialOverlay.legendOf(ParetoStatusColor.FILTERED)),
                new TutorialOverlay.Step("cubePane",
                        "The Pareto cube shows one point per simulation. Its three axes are the trilemma: "
                                + "decentralization, security and scalability. Values are scaled from 0 to 1 "
                                + "within this group, and higher is always better. Drag to rotate, scroll to "
                                + "zoom, click a point to select that simulation."),
                new TutorialOverlay.Step("cubePane",
                        "The colour of a point tells you how the simulation compares with the others. Grey: "
                                + "dominated - another simulation is at least as good on all three axes. Light "
                                + "blue: dominates some simulations but is itself dominated. Blue: "
                                + "Pareto-optimal - no simulation beats it on all three axes at once; the blue "
                                + "simulations together form the Pareto front. Orange marks the selected "
                                + "simulation, the last colour the ticked ones. The checkboxes above hide the "
                                + "grey or the blue group.",
                        null, TutorialOverlay.legendOf(ParetoStatusColor.DOMINATED, ParetoStatusColor.DOMINANT,
                                ParetoStatusColor.FRONT, ParetoStatusColor.SELECTED,
                                ParetoStatusColor.FILTERED)),
                new TutorialOverlay.Step("metricMenuButton",
                        "Select Metrics chooses which metrics count for each axis. The cube is "
                                + "recalculated immediately - the points move and the colours, i.e. which "
                                + "simulations are Pareto-optimal, can change - so you can look at the "
                                + "trade-off from different angles."));
    }

    // =====================================================================
    // Filter sidebar
    // =====================================================================

    @FXML
    private void toggleFilterSidebar() {
        // The FXML actions below only forward to the filter panel, which reports results back
        // through setFilteredRuns.
        filterPanel.toggleSidebar();
    }

    @FXML
    private void addFilter() {
        filterPanel.addFilter();
    }

    @FXML
    private void clearFilters() {
        filterPanel.clearAll();
    }

    /** Filter callback: reduces the scope and keeps the current selection if possible. */
    private void setFilteredRuns(List<SimulationRun> runs) {
        // Set before the selector changes so that a display triggered by the selection below
        // already averages over the new scope.
        this.filteredRuns = runs;
        // Captured before setAll because replacing the items can change the combo box selection.
        SimulationRun previousSelection = currentRun;
        runSelector.getItems().setAll(runs);
        // Keeps the shown run if it survived the filter, otherwise falls back to the first
        // remaining run; with an empty result nothing is selected and currentRun keeps the last
        // run.
        if (previousSelection != null && runs.contains(previousSelection)) {
            runSelector.getSelectionModel().select(previousSelection);
        } else if (!runs.isEmpty()) {
            runSelector.getSelectionModel().select(0);
        }
    }

    // =====================================================================
    // Simulation display
    // =====================================================================

    private void configureRunSelector(List<SimulationRun> runs) {
        // The label matches the dialog title, for example run id 7 gives "Simulation (ID 7)".
        runSelector.setConverter(new StringConverter<SimulationRun>() {
            @Override
            public String toString(SimulationRun run) {
                return run == null ? "" : "Simulation (ID " + run.getRunId() + ")";
            }

            @Override
            public SimulationRun fromString(String string) {
                // Text is never turned back into a run; fromString always yields null.
                return null;
            }
        });
        // Items are filled before the listener is added, so filling them does not trigger
        // displayRun; the first display comes from the explicit select in init.
        runSelector.getItems().setAll(runs);
        runSelector.setCellFactory(lv -> new RunListCell());
        // The button cell is a separate RunListCell instance; refreshSelectorButton relies on it
        // being of this type when it casts.
        runSelector.setButtonCell(new RunListCell());
        // Null values, which appear while items are replaced, are skipped so displayRun always
        // gets a run.
        runSelector.getSelectionModel().selectedItemProperty().addListener((obs, oldRun, newRun) -> {
            if (newRun != null) displayRun(newRun);
        });
    }

    private void displayRun(SimulationRun run) {
        // Set before refreshSelectorButton so the button cell recognises this run as the current
        // one and draws it highlighted.
        this.currentRun = run;
        refreshSelectorButton();
        // Skipped during init, where the first display happens before the cube is loaded.
        if (paretoController != null) paretoController.setSelectedRun(run.getRunId());
        emptyLabel.setText("");
        titleLabel.setText("Simulation (ID " + run.getRunId() + ")");
        // Simulation time is formatted from nanoseconds by Formatting; memory is shown as given,
        // followed by MB.
        subtitleLabel.setText("simulation time: " + Formatting.formatNanos(run.getSimulationTime())
                + "     memory used: " + run.getMemoryUsed() + " MB");

        propertyTabs.displayRun(run);

        // Charts are cleared because they belonged to the previous run; they are redrawn only when
        // a metric or parameter is selected again.
        averagesPresenter.clearChart();
        roundsPresenter.clearChart();
        inputParameterPresenter.clearChart();
        // The averages tree is rebuilt from the whole filtered scope, not from the single run.
        averagesPresenter.displayAcrossRuns(filteredRuns);

        // Without a simulation result the rounds tree is emptied rather than left showing the
        // previous run's rounds.
        SimulationResult result = run.getSimulationResult();
        if (result == null) {
            // A run with an attack result but no simulation result is not reported as failed.
            if (run.getAttackResult() == null)
                emptyLabel.setText("This simulation has no result (it may have failed).");
            roundsPresenter.clearTree();
        } else {
            roundsPresenter.displayRun(run);
        }
    }

    /**
     * Cube callback after the pareto point set changed: refreshes the pareto
     * points of the presenters and, if a metric is already selected, redraws
     * the active charts.
     */
    private void onParetoPointsChanged(List<ParetoPoint> points) {
        // The check list is refreshed first, then the lookup map is rebuilt and passed to every
        // presenter, the same sequence init uses after its first analysis.
        filterPanel.updateParetoList(points);
        paretoPointByRunId = points.stream()
                .collect(Collectors.toMap(ParetoPoint::runId, p -> p));
        averagesPresenter.setParetoPoints(paretoPointByRunId);
        roundsPresenter.setParetoPoints(paretoPointByRunId);
        inputParameterPresenter.setParetoPoints(paretoPointByRunId);
        // Status colours in the selector button depend on the new points, so it is redrawn.
        refreshSelectorButton();
        // Refresh the rounds category values of the shown simulation.
        if (currentRun != null) roundsPresenter.refreshCategoryValues(currentRun);
        // Only charts with a current selection are redrawn; others stay cleared.
        String selectedAverageMetric = averagesPresenter.selectedMetricName();
        if (selectedAverageMetric != null)
            updateAverageChart(selectedAverageMetric);
        String selectedRoundMetric = roundsPresenter.selectedMetricName();
        if (selectedRoundMetric != null)
            updateRoundChart(selectedRoundMetric);
        var selectedInputParam = inputTable.getSelectionModel().getSelectedItem();
        if (selectedInputParam != null)
            updateInputParameterChart(selectedInputParam.getKey());
    }

    // =====================================================================
    // Charts
    // =====================================================================

    private void updateAverageChart(String metricName) {
        // The title suffix comes from the filter panel so chart titles reflect the active filters.
        averagesPresenter.updateChart(metricName, filteredRuns, currentRun, filterPanel.titleSuffix());
    }

    private void updateRoundChart(String metricName) {
        // Unticked, the chart gets a one-element list with only the displayed run; filteredRuns
        // and currentRun are still passed separately for comparison and marking.
        List<SimulationRun> runsToShow = roundsShowAllCheckBox.isSelected()
                ? filteredRuns : List.of(currentRun);
        roundsPresenter.updateChart(metricName, runsToShow, filteredRuns, currentRun, filterPanel.titleSuffix());
    }

    private void updateInputParameterChart(String paramKey) {
        // Compares the parameter across the filtered scope and marks the displayed run.
        inputParameterPresenter.updateChart(paramKey, filteredRuns, currentRun, filterPanel.titleSuffix());
    }

    /**
     * Closes the window containing the dialog, reached through the title label's scene.
     */
    @FXML
    private void close() {
        ((Stage) titleLabel.getScene().getWindow()).close();
    }

    // =====================================================================
    // Selector cell
    // =====================================================================

    /**
     * The button cell is drawn when the selection changes, before currentRun or the Pareto points
     * are updated, so it is drawn again with them.
     */
    private void refreshSelectorButton() {
        // Redraws with the combo box's current value; with no value the cell is drawn as empty.
        SimulationRun shown = runSelector.getValue();
        ((RunListCell) runSelector.getButtonCell()).updateItem(shown, shown == null);
    }

    /** ListCell showing the simulation label plus the pareto-status color bar. */
    private final class RunListCell extends ListCell<SimulationRun> {
        /**
         * Five-pixel bar left of the label carrying the Pareto status or highlight colour.
         */
        private final Region colorBar = new Region();
        private final Label textLabel = new Label();
        private final HBox content = new HBox(6);

        RunListCell() {
            colorBar.setPrefWidth(5);
            colorBar.setMinWidth(5);
            colorBar.setMaxHeight(Double.MAX_VALUE);
            content.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().setAll(colorBar, textLabel);
            // Only the graphic is shown; the label text stays black.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            textLabel.setTextFill(Color.BLACK);
        }

        @Override
        protected void updateItem(SimulationRun run, boolean empty) {
            super.updateItem(run, empty);
            if (!empty && run != null) {
                textLabel.setText("Simulation (ID " + run.getRunId() + ")");
                // The point is looked up by run id; before any analysis the map is empty and the
                // lookup gives null.
                ParetoPoint point = paretoPointByRunId.get(run.getRunId());
                Color statusColor = ParetoCubeBuilder.getParetoStatusColor(point);
                // The selected simulation gets the highlight color on its bar,
                // with the pareto status color as label background.
                boolean isCurrentSelection = run.equals(currentRun);
                // Only the displayed run swaps colours: the highlight goes on the bar and its
                // status colour moves to a bold label background; every other run shows its status
                // colour on the bar.
                Color displayColor = isCurrentSelection
                        ? ParetoCubeBuilder.getHighlightColor() : statusColor;
                colorBar.setStyle("-fx-background-color: "
                        + ParetoCubeBuilder.toCSS(displayColor) + ";");
                // Non-selected runs get an empty style so a reused cell drops the bold and
                // background from a previous item.
                textLabel.setStyle(isCurrentSelection
                        ? "-fx-font-weight: bold; -fx-background-color: "
                                + ParetoCubeBuilder.toCSS(statusColor) + ";" : "");
                setGraphic(content);
            } else {
                // Reused cells must drop the previous run's content when they become empty.
                setText(null);
                setGraphic(null);
            }
        }
    }
}
