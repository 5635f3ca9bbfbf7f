/*
 * Drives the run details window, opened on results imported from a three-run JSON resource, and
 * checks its tabs, statistics tables, comparison charts, filter sidebar, 3D Pareto cube and
 * tutorial. Each test imports the file through openDetails, then reads nodes by id with small
 * lookup helpers. Chart bars are read from the first series only. Cube spheres are collected from
 * the SubScene in the cube pane and told apart by their x position, which is the decentralization
 * score times 320. Colours are compared as the CSS strings and Color values that ParetoCubeBuilder
 * and ParetoStatusColor produce.
 */
package org.evsatix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Line;
import javafx.scene.shape.Sphere;
import javafx.stage.PopupWindow;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.desktop.ui.ParetoStatusColor;
import org.evsatix.desktop.ui.charts.ChartHighlighter;
import org.evsatix.desktop.ui.resultPresenter.MetricStatsTablePresenter.MetricStat;
import org.evsatix.utils.models.SimulationData.GeneralResult;
import org.evsatix.utils.models.SimulationData.SimulationRun;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/** The jobs of the run details window, from an imported results file (3 runs: 1 front, 2 dominating, 3 dominated). */
class RunDetailsJobsTest extends AppTestBase {

    /** Imports the test results and opens the details window through the chip or, for null, Show Details. */
    private Parent openDetails(String chip) throws Exception {
        // The results file is read from the test classpath and handed to answer before the import
        // click that asks for it.
        answer(new File(getClass().getResource("/analysis/results.json").toURI()));
        clickOn("#b_importResults");
        clickOn(chip == null ? "#b_showDetails" : chip);
        // Checking for alerts here makes a failed import or open fail at once, not at a later
        // lookup.
        assertEquals("", takeAlerts());
        // The root of the scene holding the run header is the details window's root; the tutorial
        // test compares against it after Done.
        return lookup("#runHeader").query().getScene().getRoot();
    }

    /**
     * The node type is inferred from the caller, so a wrong type shows up as a ClassCastException
     * where the result is used.
     */
    private <T extends Node> T node(String id) {
        return lookup(id).query();
    }

    /**
     * Relies on the row item's toString, which the assertions show in name=value form, for example
     * "Simulation ID=3".
     */
    private String row(String tableId, int index) {
        return this.<TableView<?>>node(tableId).getItems().get(index).toString();
    }

    /**
     * The text is looked up only inside the given parent, so the same text in another table or
     * tree of the window is not clicked instead.
     */
    private void clickIn(String parentId, String text) {
        clickOn(from(this.<Node>node(parentId)).lookup(text).<Node>query());
    }

    /**
     * Keeping only labels inside a ContextMenu window picks the metric menu's entries rather than
     * the same text in the tables, such as "Throughput" or "Scalability".
     */
    private Node menuItem(String text) {
        return lookup((Node n) -> n instanceof Labeled l && text.equals(l.getText())
                && n.getScene().getWindow() instanceof ContextMenu).query();
    }

    /**
     * A chart with no series gives an empty list instead of failing on the missing first series.
     */
    private List<XYChart.Data<String, Number>> bars(String chartId) {
        XYChart<String, Number> chart = node(chartId);
        return chart.getData().isEmpty() ? List.of() : chart.getData().get(0).getData();
    }

    private static String css(Color c) {
        return ParetoCubeBuilder.toCSS(c);
    }

    /**
     * The cube's SubScene must be the first child of the cube pane; spheres come back in
     * depth-first scene-graph order.
     */
    private List<Sphere> spheres() {
        SubScene sub = (SubScene) this.<Pane>node("#cubePane").getChildren().get(0);
        List<Sphere> out = new ArrayList<>();
        collect(sub.getRoot(), out);
        return out;
    }

    private static void collect(Node n, List<Sphere> out) {
        if (n instanceof Sphere s) out.add(s);
        if (n instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> collect(c, out));
    }

    /** The sphere at this decentralization score (run 1: 1, run 2: 0.5, run 3: 0). */
    private Sphere sphere(double decentralization) {
        // The comparison is exact, so it matches only when x equals the score times 320, for
        // example 0.5 * 320 = 160.0 for run 2. When no sphere sits there, orElseThrow throws
        // NoSuchElementException.
        return spheres().stream().filter(s -> s.getTranslateX() == decentralization * 320).findFirst().orElseThrow();
    }

    private static Color colour(Sphere s) {
        // Assumes each sphere carries a PhongMaterial; its diffuse colour is the status colour the
        // tests compare.
        return ((PhongMaterial) s.getMaterial()).getDiffuseColor();
    }

    @Test
    void opensOnTheClickedRunAndTheSelectorSwitchesEveryTab() throws Exception {
        // The chip opens the window on run 2, whose subtitle shows 5000000 ns as 5.00 ms.
        openDetails("Simulation (ID 2)");
        assertEquals("Simulation (ID 2)", text("#titleLabel"));
        assertEquals("simulation time: 5000000 ns  (5.00 ms)     memory used: 12 MB", text("#subtitleLabel"));

        clickOn("#runSelector");
        // Only a cell inside a popup window counts, so the combo box's own button cell, which is
        // also a ListCell, is not clicked instead.
        clickOn(lookup((Node n) -> n instanceof ListCell<?> c && c.getItem() instanceof SimulationRun r
                && r.getRunId() == 3 && n.getScene().getWindow() instanceof PopupWindow).<Node>query());
        assertEquals("Simulation (ID 3)", text("#titleLabel"));
        // Switching the run updates the title and the overview, input and Attack tables together;
        // run 3 has a row in its Attack table.
        assertEquals("Simulation ID=3", row("#overviewTable", 0));
        assertEquals("Block creation interval=30", row("#inputTable", 3));
        assertEquals("Attacker won rounds=1", row("#attackTable", 0));
    }

    @Test
    void tabsShowTheRunAndAnInputParameterIsChartedAcrossRuns() throws Exception {
        openDetails(null);
        // Show Details opens on run 1, whose Attack table is empty, unlike run 3's.
        clickOn("General results");
        assertEquals("GeographicalDiversity",
                this.<TableView<GeneralResult>>node("#generalTable").getItems().get(1).getName());
        clickOn("Base config");
        assertEquals("Simulation type=Monte-Carlo", row("#baseTable", 0));
        clickOn("Attack");
        assertTrue(this.<TableView<?>>node("#attackTable").getItems().isEmpty());
        clickOn("Input parameters");
        // Picking a row of the input table charts that parameter for all three runs; here Hnode
        // gives 2, 4 and 8.
        clickIn("#inputTable", "Hnode");
        assertEquals(List.of(2.0, 4.0, 8.0), bars("#inputComparisonChart").stream()
                .map(d -> d.getYValue().doubleValue()).toList());
        // The reference line is placed by work queued on the FX thread, so pending events are
        // drained before checking that it is shown.
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(node("#inputReferenceLine").isVisible());
    }

    @Test
    void averagesAreGroupedByAxisAndAMetricIsChartedByParetoStatus() throws Exception {
        openDetails(null);
        TreeTableView<MetricStat> table = node("#averageTable");
        // Metrics are grouped by axis in this fixed order; Throughput is the first metric under
        // Scalability.
        assertEquals(List.of("Decentralization", "Security", "Scalability", "Uncategorized"), table.getRoot()
                .getChildren().stream().map(c -> c.getValue().getDisplayName()).toList());
        MetricStat throughput = table.getRoot().getChildren().get(2).getChildren().get(0).getValue();
        // The coefficient of variation is the standard deviation over the average:
        // 1.632993161855452 / 5 = 0.32659863237109044.
        assertEquals(List.of("Throughput", "5", "1.632993161855452", "0.32659863237109044"), List.of(
                throughput.getDisplayName(), throughput.getAverage(), throughput.getStdDev(), throughput.getCov()));

        clickIn("#averageTable", "Throughput");
        WaitForAsyncUtils.waitForFxEvents();
        // Bars follow run order: run 1, the shown run, takes the highlight colour, run 2 the
        // dominant colour and run 3 the dominated colour. The regex strips everything up to the
        // last ": " and every semicolon, which leaves the colour of a single-property style.
        assertEquals(List.of(css(ParetoCubeBuilder.getHighlightColor()), css(ParetoStatusColor.DOMINANT.color()),
                        css(ParetoStatusColor.DOMINATED.color())),
                bars("#averageComparisonChart").stream().map(d -> d.getNode().getStyle().replaceAll(".*: |;", "")).toList());
        Line line = node("#averageReferenceLine");
        assertTrue(line.isVisible());

        // A value cleared while the retries of the earlier one are queued keeps the line hidden.
        BarChart<String, Number> chart = node("#averageComparisonChart");
        // Both calls run in one FX task, so the null arrives before any retry queued by the 5.0
        // call has run. Draining events afterwards runs those retries, and they must not show the
        // line again.
        interact(() -> {
            ChartHighlighter.repositionReferenceLine(chart, (NumberAxis) chart.getYAxis(), line, 5.0);
            ChartHighlighter.repositionReferenceLine(chart, (NumberAxis) chart.getYAxis(), line, null);
        });
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(line.isVisible());
    }

    @Test
    void roundsShowTheRunAndItsLinesWithTheAverage() throws Exception {
        openDetails(null);
        clickOn("Rounds");
        TreeTableView<MetricStat> table = node("#roundsTable");
        // The tree runs root, axis, metric, then one child per round, so index 1 is round 2,
        // averaging 5.4.
        MetricStat round2 = table.getRoot().getChildren().get(0).getChildren().get(0).getChildren().get(1).getValue();
        assertEquals("Round 2 5.4", round2.getDisplayName() + " " + round2.getAverage());

        clickIn("#roundsTable", "Throughput");
        XYChart<String, Number> chart = node("#roundComparisonChart");
        // Until Show all is ticked, only the selected run and the average across runs are charted;
        // the average's first point is 4.633 within 0.001.
        assertEquals(List.of("Simulation (ID 1) (selected)", "Average across simulations"),
                chart.getData().stream().map(XYChart.Series::getName).toList());
        assertEquals(4.633, chart.getData().get(1).getData().get(0).getYValue().doubleValue(), 1e-3);
        clickOn("#roundsShowAllCheckBox");
        // Show all raises the chart from two series to four.
        assertEquals(4, chart.getData().size());
    }

    @Test
    void filtersNarrowTheRunsAndExplainWhatIsWrong() throws Exception {
        openDetails(null);
        clickOn("#filterToggleButton");
        assertTrue(node("#filterSidebar").isVisible());
        // A category such as Scalability cannot be filtered; the status label explains why, and no
        // filter is added.
        clickIn("#filterFieldTree", "Scalability");
        clickOn("Add filter");
        assertEquals("Pick a specific parameter (not a category) in the tree first.", text("#filterStatusLabel"));
        clickIn("#filterFieldTree", "Throughput");
        clickOn("#filterValueField").write("five");
        clickOn("Add filter");
        assertEquals("\"five\" is not a valid number.", text("#filterStatusLabel"));
        // eraseText(4) removes the four characters of "five" before 5 is typed.
        clickOn("#filterValueField").eraseText(4).write("5");
        clickOn("Add filter");
        ComboBox<SimulationRun> selector = node("#runSelector");
        // The Throughput filter with 5 leaves two runs, and the table is recomputed over them, so
        // Throughput now averages 6.
        assertEquals(2, selector.getItems().size());
        TreeTableView<MetricStat> table = node("#averageTable");
        assertEquals("6", table.getRoot().getChildren().get(2).getChildren().get(0).getValue().getAverage());

        // Scrolling up brings the Pareto optimal entry back into view in the field tree before it
        // is clicked.
        moveTo("#filterFieldTree").scroll(10, VerticalDirection.UP);
        clickIn("#filterFieldTree", "Pareto optimal (1 = yes, 0 = no)");
        clickOn("#filterOperatorCombo").clickOn("==");
        clickOn("#filterValueField").write("1");
        clickOn("Add filter");
        // Filters combine: with both active only run 1 remains, and each active filter has its own
        // entry in the pane.
        assertEquals(List.of(1), selector.getItems().stream().map(SimulationRun::getRunId).toList());
        assertEquals(2, this.<Pane>node("#activeFiltersPane").getChildren().size());
        clickOn("Clear all");
        // Clear all restores all three runs and empties the pane; the toggle then hides the
        // sidebar again.
        assertEquals(3, selector.getItems().size());
        assertTrue(this.<Pane>node("#activeFiltersPane").getChildren().isEmpty());
        clickOn("#filterToggleButton");
        assertFalse(node("#filterSidebar").isVisible());
    }

    @Test
    void aTickedRunIsMarkedInTheListTheCubeAndTheCharts() throws Exception {
        openDetails(null);
        // Throughput is charted first so the average chart has bars to check, and the sidebar is
        // opened so the run list can be clicked.
        clickIn("#averageTable", "Throughput");
        clickOn("#filterToggleButton");
        ListCell<?> cell = lookup((Node n) -> n instanceof ListCell<?> c && c.getItem() instanceof ParetoPoint p
                && p.runId() == 2).query();
        clickOn(from(cell).lookup(".check-box").<Node>query());
        WaitForAsyncUtils.waitForFxEvents();
        String filtered = css(ParetoCubeBuilder.getFilteredColor());
        // The tick marks run 2 in three places with the filtered colour: the first child of the
        // cell graphic, the sphere at 0.5 and the second bar.
        assertTrue(((HBox) cell.getGraphic()).getChildren().get(0).getStyle().contains(filtered));
        assertEquals(ParetoStatusColor.FILTERED.color(), colour(sphere(0.5)));
        assertTrue(bars("#averageComparisonChart").get(1).getNode().getStyle().contains(filtered));
    }

    @Test
    void theCubePlacesColoursSelectsAndRecalculatesTheRuns() throws Exception {
        openDetails(null);
        assertEquals(3, spheres().size());
        // Run 1 is the shown run, so its sphere takes the selected colour rather than its Pareto
        // status colour.
        assertEquals(ParetoStatusColor.SELECTED.color(), colour(sphere(1)));
        assertEquals(ParetoStatusColor.DOMINANT.color(), colour(sphere(0.5)));
        // Run 2's position is x = 0.5 * 320 = 160.0, y rounded to two decimals, and z 160.0.
        assertEquals(List.of(160.0, 142.22, 160.0), List.of(sphere(0.5).getTranslateX(),
                Math.round(sphere(0.5).getTranslateY() * 100) / 100.0, sphere(0.5).getTranslateZ()));
        clickIn("#averageTable", "Throughput");

        // Headless JavaFX has no 3D, so the click is delivered to the sphere directly.
        interact(() -> Event.fireEvent(sphere(0), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null)));
        // Clicking run 3's sphere, at score 0, switches the whole window to run 3. The event is a
        // primary click with count 1, marked still since press.
        assertEquals("Simulation (ID 3)", text("#titleLabel"));
        clickIn("#averageTable", "Throughput");
        // The Pareto front toggle hides run 1: its sphere's parent group and its bar, the first
        // one, are no longer visible.
        clickOn("Pareto front");
        assertFalse(sphere(1).getParent().isVisible());
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(bars("#averageComparisonChart").get(0).getNode().isVisible());

        // Without ConfirmationLatency, run 2's throughput puts it on the front.
        clickOn("#metricMenuButton");
        clickOn(menuItem("Scalability"));
        // Along the submenu's first row, so the pointer does not open the next axis' submenu.
        moveTo(menuItem("Throughput")).clickOn(menuItem("ConfirmationLatency"));
        WaitForAsyncUtils.waitForFxEvents();
        // After the recalculation, run 2 takes the front colour in the cube and is marked Pareto
        // optimal in the run list, where it is the second item.
        assertEquals(ParetoStatusColor.FRONT.color(), colour(sphere(0.5)));
        assertTrue(this.<ListView<ParetoPoint>>node("#runListView").getItems().get(1).paretoOptimal());
    }

    @Test
    void theTutorialWalksThroughEveryStep() throws Exception {
        Parent root = openDetails(null);
        clickOn(from(root).lookup("Tutorial").<Node>query());
        // Each of the 16 steps shows its "n / 16" counter; Next advances, and the last step's
        // button is Done.
        for (int step = 1; step <= 16; step++) {
            assertEquals(step + " / 16", lookup((Label l) -> l.getText() != null
                    && l.getText().endsWith(" / 16")).<Label>query().getText());
            clickOn(step == 16 ? "Done" : "Next");
        }
        // After Done, the scene's root is again the details root.
        assertEquals(root, root.getScene().getRoot());
    }
}
