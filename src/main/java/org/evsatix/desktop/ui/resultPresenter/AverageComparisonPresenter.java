/*
 * Builds one results tab from the per-run averages in an AverageMetricsIndex: displayAcrossRuns
 * reduces each metric to one average per filtered run and hands these to a
 * MetricStatsTablePresenter, and updateChart draws one bar per run for a chosen metric plus a line
 * at the mean of those bars. setAverageIndex must be called before either method, because both
 * read the index without a null check. The Pareto points, highlighted ids and visibility flags set
 * beforehand decide each bar's color and whether it is shown. The reference line is recomputed
 * whenever the chart resizes or the y-axis bounds move.
 */
package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.core.analysis.ParetoSelection;
import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.desktop.ui.charts.ChartHighlighter;
import org.evsatix.utils.models.SimulationData;

/**
 * One tab: the average metric table (see
 * {@link MetricStatsTablePresenter}) plus a single bar chart showing
 * one metric's per-run average across the filtered simulations and a
 * line for the mean of those averages.
 *
 * <p>The chart's data comes from {@link AverageMetricsIndex}.
 */
public final class AverageComparisonPresenter {

    /**
     * Owns the table side of the tab; table-related calls are passed straight through to it.
     */
    private final MetricStatsTablePresenter statsTable;
    private final BarChart<String, Number> chart;
    private final Line referenceLine;
    private final Tooltip referenceTooltip = new Tooltip();

    /**
     * Not checked for null; displayAcrossRuns and updateChart dereference it directly.
     */
    private AverageMetricsIndex averageIndex;
    /**
     * Mean of the charted bars, or null when nothing is charted; reposition passes it to
     * ChartHighlighter to place the line.
     */
    private Double referenceValue;
    private Map<String, String> categoryMapping = Map.of();
    private Map<Integer, ParetoPoint> paretoPointByRunId = Map.of();
    private Set<Integer> highlightedRunIds = Set.of();

    /**
     * Maps each charted run id to its bar, in the order the bars were added, so
     * applyParetoVisibility can reach every bar later.
     */
    private Map<Integer, XYChart.Data<String, Number>> barsByRunId = new LinkedHashMap<>();
    /**
     * The last visibility choices are remembered so that updateChart can apply them again to newly
     * built bars.
     */
    private boolean frontVisible = true;
    private boolean dominatedVisible = true;

    public AverageComparisonPresenter(
            TreeTableView<MetricStatsTablePresenter.MetricStat> table,
            TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> nameColumn,
            TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> averageColumn,
            TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> unitColumn,
            TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> stdColumn,
            TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> covColumn,
            BarChart<String, Number> chart,
            Line referenceLine) {
        this.statsTable = new MetricStatsTablePresenter(
                table, nameColumn, averageColumn, unitColumn, stdColumn, covColumn);
        this.chart = chart;
        this.referenceLine = referenceLine;
        Tooltip.install(referenceLine, referenceTooltip);

        // Resizing the chart or changing the y-axis range moves the mean's pixel position, so each
        // of these events repositions the line. The cast requires the chart's y-axis to be a
        // NumberAxis, otherwise construction fails with a ClassCastException.
        chart.widthProperty().addListener((obs, old, neu) -> reposition());
        chart.heightProperty().addListener((obs, old, neu) -> reposition());
        NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        yAxis.lowerBoundProperty().addListener((obs, old, neu) -> reposition());
        yAxis.upperBoundProperty().addListener((obs, old, neu) -> reposition());
    }

    public void setCategoryMapping(Map<String, String> mapping) {
        // Map.copyOf takes an unmodifiable snapshot: later changes to the caller's map are not
        // seen, and a null key or value throws NullPointerException.
        this.categoryMapping = Map.copyOf(mapping);
    }

    public void setAverageIndex(AverageMetricsIndex averageIndex) {
        this.averageIndex = averageIndex;
    }

    /**
     * Stored as given; runs missing from this map are treated as non-front by
     * applyParetoVisibility.
     */
    public void setParetoPoints(Map<Integer, ParetoPoint> paretoPointByRunId) {
        this.paretoPointByRunId = paretoPointByRunId;
    }

    public void setHighlightedRunIds(Set<Integer> highlightedRunIds) {
        this.highlightedRunIds = highlightedRunIds;
    }

    public void onMetricSelected(Consumer<String> handler) {
        statsTable.onMetricSelected(handler);
    }

    public String selectedMetricName() {
        return statsTable.selectedMetricName();
    }

    public void clearTable() {
        statsTable.clear();
    }

    public void clearChart() {
        chart.getData().clear();
        barsByRunId.clear();
        referenceValue = null;
        reposition();
    }

    /**
     * Combines the three metric groups into a single name set; a name listed in more than one
     * group appears only once.
     */
    public void applyMetricSelection(ParetoSelection selection) {
        Set<String> names = new HashSet<>();
        names.addAll(selection.decentralizationMetrics());
        names.addAll(selection.securityMetrics());
        names.addAll(selection.scalabilityMetrics());
        statsTable.applyMetricSelection(names);
    }

    /**
     * Rebuilds the metric table from {@code filteredRuns}'s
     * {@link AverageMetricsIndex} samples (see
     * {@link MetricStatsTablePresenter#display} for the aggregation
     * this feeds into).
     */
    public void displayAcrossRuns(List<SimulationData.SimulationRun> filteredRuns) {
        // A LinkedHashMap keeps the metrics in the order in which metricNames yields them.
        Map<String, MetricStatsTablePresenter.MetricSamples> samplesByMetric = new LinkedHashMap<>();
        for (String metricName : averageIndex.metricNames()) {
            Map<Integer, AverageMetricsIndex.Sample> samples = averageIndex.samplesFor(metricName);
            List<Double> perRunAverages = new ArrayList<>();
            // Becomes the unit of the last filtered run that has a sample, so units are assumed to
            // be the same across runs.
            String unit = null;
            for (SimulationData.SimulationRun run : filteredRuns) {
                AverageMetricsIndex.Sample sample = samples.get(run.getRunId());
                if (sample == null) {
                    continue;
                }
                perRunAverages.add(sample.average);
                unit = sample.unit;
            }
            // A metric with no sample in any filtered run is left out of the table, not shown as
            // an empty row.
            if (perRunAverages.isEmpty()) {
                continue;
            }
            samplesByMetric.put(metricName, new MetricStatsTablePresenter.MetricSamples(unit, perRunAverages));
        }
        statsTable.display(samplesByMetric, categoryMapping);
    }

    /**
     * Plots {@code metricName}'s per-run average across every run in
     * {@code filteredRuns} as a bar, colored by Pareto status (see
     * {@link ParetoCubeBuilder#getParetoStatusColor}) or
     * currently-under-display status, drawn from
     * {@link AverageMetricsIndex}, with a line for the mean of those
     * averages.
     */
    public void updateChart(String metricName,
                            List<SimulationData.SimulationRun> filteredRuns,
                            SimulationData.SimulationRun currentRun,
                            String titleSuffix) {
        // Clears the old chart and calls reposition with a null reference value before validating
        // anything, so both early returns leave an empty chart with no mean.
        chart.getData().clear();
        barsByRunId.clear();
        referenceValue = null;
        reposition();
        if (metricName == null) {
            chart.setTitle("");
            return;
        }

        Map<Integer, AverageMetricsIndex.Sample> samples = averageIndex.samplesFor(metricName);
        // If the metric has samples, but none of them belong to a filtered run, execution passes
        // this check and adds an empty series with no mean line.
        if (samples.isEmpty()) {
            chart.setTitle(metricName + " - no data available for a comparison chart");
            return;
        }
        chart.setTitle("Average \"" + metricName + "\" across simulations" + titleSuffix);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName(metricName);
        List<Double> values = new ArrayList<>();
        String unit = null;
        for (SimulationData.SimulationRun run : filteredRuns) {
            AverageMetricsIndex.Sample sample = samples.get(run.getRunId());
            if (sample == null) {
                continue;
            }
            // Points are built in the same order as filteredRuns, so the bars follow that order.
            // Runs without a sample are omitted, not drawn as zero.
            XYChart.Data<String, Number> point = new XYChart.Data<>(
                    "Simulation (ID " + run.getRunId() + ")", sample.average);
            series.getData().add(point);
            values.add(sample.average);
            unit = sample.unit;
            barsByRunId.put(run.getRunId(), point);

            Color barColor;
            // Color precedence: the current run wins, then highlighted ids, then Pareto status.
            // For example, a current run that is also highlighted gets the highlight color.
            if (run.equals(currentRun)) {
                barColor = ParetoCubeBuilder.getHighlightColor();
            } else if (highlightedRunIds.contains(run.getRunId())) {
                barColor = ParetoCubeBuilder.getFilteredColor();
            } else {
                barColor = ParetoCubeBuilder.getParetoStatusColor(
                        paretoPointByRunId.get(run.getRunId()));
            }
            // The bar's node is created only after the series is added to the chart below, so the
            // style is applied through the node property, not set directly.
            ChartHighlighter.styleNodeWhenReady(point.nodeProperty(),
                    "-fx-bar-fill: " + ParetoCubeBuilder.toCSS(barColor) + ";");
        }
        chart.getData().add(series);
        chart.setLegendVisible(true);
        ChartHighlighter.installStatusLegend(chart);
        // Reapplies the stored front/dominated visibility choices to the bars just built.
        applyParetoVisibility(frontVisible, dominatedVisible);
        if (!values.isEmpty()) {
            // The mean is taken over the charted bars only: averages 2.0, 4.0 and 9.0 give a line
            // at 5.0. Because values is non-empty here, the orElse(0) fallback is never used.
            double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            referenceValue = mean;
            referenceTooltip.setText("Average across simulations: " + Formatting.num(mean) + Formatting.unitSuffix(unit));
            // Deferred until after pending UI events, once the axis has taken in the new data;
            // changes to the bounds also trigger a reposition through the listeners.
            Platform.runLater(this::reposition);
        }
    }

    /**
     * A bar counts as front only if its run has a ParetoPoint that is Pareto optimal. Runs without
     * a point follow dominatedVisible.
     */
    public void applyParetoVisibility(boolean frontVisible, boolean dominatedVisible) {
        this.frontVisible = frontVisible;
        this.dominatedVisible = dominatedVisible;
        for (Map.Entry<Integer, XYChart.Data<String, Number>> entry : barsByRunId.entrySet()) {
            ParetoPoint point = paretoPointByRunId.get(entry.getKey());
            boolean isFront = point != null && point.paretoOptimal();
            boolean visible = isFront ? frontVisible : dominatedVisible;
            ChartHighlighter.setNodeVisibleWhenReady(entry.getValue().nodeProperty(), visible);
        }
    }

    private void reposition() {
        ChartHighlighter.repositionReferenceLine(chart, (NumberAxis) chart.getYAxis(), referenceLine, referenceValue);
    }
}
