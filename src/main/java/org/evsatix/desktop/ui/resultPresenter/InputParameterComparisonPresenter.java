/*
 * Charts one input parameter across the filtered runs: updateChart reads each run's raw parameter
 * text, keeps values that parse as doubles, draws one bar per such run and places a reference line
 * at their mean. Bar colors and visibility follow the Pareto points, highlighted ids and
 * front/dominated flags set beforehand. Width, height and y-axis bound listeners reposition the
 * line whenever its pixel position could change.
 */
package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.desktop.ui.charts.ChartHighlighter;
import org.evsatix.desktop.ui.fields.RunPropertyTables;
import org.evsatix.utils.models.SimulationData;

/**
 * One tab: plots a single input parameter (chosen by name) as a bar's
 * value for every currently-filtered run, with an average line across
 * them.
 */
public final class InputParameterComparisonPresenter {

    private final BarChart<String, Number> chart;
    private final Line referenceLine;
    private final Tooltip referenceTooltip = new Tooltip();

    /**
     * Null whenever no numeric bar is charted.
     */
    private Double referenceValue;

    private Map<Integer, ParetoPoint> paretoPointByRunId = Map.of();
    private Set<Integer> highlightedRunIds = Set.of();
    /**
     * Keyed by run id in bar order so that visibility can be reapplied to existing bars.
     */
    private final Map<Integer, XYChart.Data<String, Number>> barsByRunId = new LinkedHashMap<>();
    private boolean frontVisible = true;
    private boolean dominatedVisible = true;

    public InputParameterComparisonPresenter(BarChart<String, Number> chart, Line referenceLine) {
        this.chart = chart;
        this.referenceLine = referenceLine;
        // The y-axis must be a NumberAxis; the cast below fails otherwise.
        Tooltip.install(referenceLine, referenceTooltip);

        chart.widthProperty().addListener((obs, old, neu) -> reposition());
        chart.heightProperty().addListener((obs, old, neu) -> reposition());
        NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        yAxis.lowerBoundProperty().addListener((obs, old, neu) -> reposition());
        yAxis.upperBoundProperty().addListener((obs, old, neu) -> reposition());
    }

    public void setParetoPoints(Map<Integer, ParetoPoint> paretoPointByRunId) {
        this.paretoPointByRunId = paretoPointByRunId;
    }

    public void setHighlightedRunIds(Set<Integer> highlightedRunIds) {
        this.highlightedRunIds = highlightedRunIds;
    }

    public void clearChart() {
        chart.getData().clear();
        barsByRunId.clear();
        referenceValue = null;
        reposition();
    }

    /**
     * Draws {@code paramKey}'s value for each run in
     * {@code filteredRuns} as a bar with an average line across
     * them. Only numeric values are charted; a value that fails to
     * parse is skipped rather than treated as an error.
     */
    public void updateChart(String paramKey,
                            List<SimulationData.SimulationRun> filteredRuns,
                            SimulationData.SimulationRun currentRun,
                            String titleSuffix) {
        // Resets bars and the mean first, so every early return leaves a cleared chart.
        chart.getData().clear();
        barsByRunId.clear();
        referenceValue = null;
        reposition();
        if (paramKey == null) {
            chart.setTitle("");
            return;
        }

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName(paramKey);
        List<Double> values = new ArrayList<>();
        for (SimulationData.SimulationRun run : filteredRuns) {
            // Runs whose value is missing or not numeric contribute no bar and do not enter the
            // mean.
            Double value = parseValue(run, paramKey);
            if (value == null) {
                continue;
            }
            XYChart.Data<String, Number> point = new XYChart.Data<>(
                    "Simulation (ID " + run.getRunId() + ")", value);
            series.getData().add(point);
            values.add(value);
            barsByRunId.put(run.getRunId(), point);

            Color barColor;
            // The current run takes precedence over a highlighted id, and a highlighted id takes
            // precedence over Pareto status.
            if (run.equals(currentRun)) {
                barColor = ParetoCubeBuilder.getHighlightColor();
            } else if (highlightedRunIds.contains(run.getRunId())) {
                barColor = ParetoCubeBuilder.getFilteredColor();
            } else {
                barColor = ParetoCubeBuilder.getParetoStatusColor(paretoPointByRunId.get(run.getRunId()));
            }
            ChartHighlighter.styleNodeWhenReady(point.nodeProperty(),
                    "-fx-bar-fill: " + ParetoCubeBuilder.toCSS(barColor) + ";");
        }
        // Unlike the metric chart, an all-non-numeric result is caught here, before the series is
        // added, so no empty series is shown.
        if (values.isEmpty()) {
            chart.setTitle("\"" + paramKey + "\" - no numeric data available for a comparison chart");
            return;
        }
        chart.setTitle("\"" + paramKey + "\" across simulations" + titleSuffix);
        chart.getData().add(series);
        chart.setLegendVisible(true);
        ChartHighlighter.installStatusLegend(chart);
        applyParetoVisibility(frontVisible, dominatedVisible);

        // For example, parsed values 1.0, 2.0 and 6.0 put the line at 3.0; values is non-empty
        // here, so orElse(0) never applies. No unit is appended, unlike the metric chart.
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        referenceValue = mean;
        referenceTooltip.setText("Average across simulations: " + Formatting.num(mean));
        // Deferred so that the line is placed after the chart has taken in the new data and
        // adjusted its axis.
        Platform.runLater(this::reposition);
    }

    public void applyParetoVisibility(boolean frontVisible, boolean dominatedVisible) {
        this.frontVisible = frontVisible;
        this.dominatedVisible = dominatedVisible;
        for (Map.Entry<Integer, XYChart.Data<String, Number>> entry : barsByRunId.entrySet()) {
            ParetoPoint point = paretoPointByRunId.get(entry.getKey());
            // Runs without a ParetoPoint count as dominated for visibility.
            boolean isFront = point != null && point.paretoOptimal();
            boolean visible = isFront ? frontVisible : dominatedVisible;
            ChartHighlighter.setNodeVisibleWhenReady(entry.getValue().nodeProperty(), visible);
        }
    }

    private Double parseValue(SimulationData.SimulationRun run, String paramKey) {
        // The parameter text is looked up by paramKey in the rows built by
        // RunPropertyTables.inputRows.
        Map<String, String> rows = RunPropertyTables.inputRows(run.getInputParameters());
        String raw = rows.get(paramKey);
        if (raw == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed, so " 3.5 " parses as 3.5. Text such as "abc"
            // throws NumberFormatException and becomes null.
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void reposition() {
        ChartHighlighter.repositionReferenceLine(chart, (NumberAxis) chart.getYAxis(), referenceLine, referenceValue);
    }
}
