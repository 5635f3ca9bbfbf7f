package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.paint.Color;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.core.analysis.ParetoSelection;
import org.evsatix.desktop.service.validation.Formatting;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.desktop.ui.charts.ChartHighlighter;
import org.evsatix.utils.models.SimulationData;

/**
 * Owns the "Rounds" tab: the per-round stats table and the
 * "how this round varied over the simulations executed in this benchmark" line chart. Both draw from
 * {@code simulation_round_results}, so the two controls belong together.
 */
public final class RoundsPresenter {

    /** Unified stat table for the rounds tab (name / average / unit / std dev / cov). */
    private final MetricStatsTablePresenter statsTable;

    private final LineChart<String, Number> chart;

    /** Neutral line colour for the dashed across-simulations average (not tied to the Pareto/highlight scheme). */
    private static final String AVERAGE_COLOR = "#999999";

    /** Pareto point per run (id-level score). Drives each line's colour in the chart. */
    private Map<Integer, ParetoPoint> paretoPointByRunId = Map.of();
    /** Run ids that passed the result filter; their lines render in the filtered colour. */
    private Set<Integer> highlightedRunIds = Set.of();
    /** Runs currently drawn on the chart, by id — the Pareto checkboxes show/hide these. */
    private Map<Integer, XYChart.Series<String, Number>> seriesByRunId = new LinkedHashMap<>();
    /** Whether the Pareto-optimal / Dominated lines are currently shown (driven by the checkboxes). */
    private boolean frontVisible = true;
    private boolean dominatedVisible = true;

    public RoundsPresenter(TreeTableView<MetricStatsTablePresenter.MetricStat> table,
                           TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> nameCol,
                           TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> valueCol,
                           TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> unitCol,
                           TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> stdCol,
                           TreeTableColumn<MetricStatsTablePresenter.MetricStat, String> covCol,
                           LineChart<String, Number> chart) {
        this.statsTable = new MetricStatsTablePresenter(table, nameCol, valueCol, unitCol, stdCol, covCol);
        this.chart = chart;
    }

    /** Metric name → category mapping used by the stats tree. */
    private Map<String, String> categoryMapping = Map.of();

    /** Supplies the metric→category mapping the tree uses to assign each metric a category. */
    public void setCategoryMapping(Map<String, String> categoryMapping) {
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen here. It
        // throws on null keys or values.
        this.categoryMapping = Map.copyOf(categoryMapping);
    }

    /** Forwards a "user picked this metric" callback to the embedded tree. */
    public void onMetricSelected(Consumer<String> callback) {
        statsTable.onMetricSelected(callback);
    }

    /** The metric the user currently has selected, as reported by the embedded tree. */
    public String selectedMetricName() {
        return statsTable.selectedMetricName();
    }

    /** Caches the Pareto scores (by id) the line chart uses to colour each line by its front membership. */
    public void setParetoPoints(Map<Integer, ParetoPoint> paretoPoints) {
        // The map is stored as given, not copied. It is read again on each redraw and visibility
        // change.
        this.paretoPointByRunId = paretoPoints;
    }

    /** Caches which run ids pass the result filter so the chart can paint those lines differently. */
    public void setHighlightedRunIds(Set<Integer> highlightedRunIds) {
        // The set is stored as given. It only affects colours the next time updateChart runs.
        this.highlightedRunIds = highlightedRunIds;
    }

    /**
     * Re-fills the Decentralization/Security/Scalability category rows of the rounds-metrics tree to match
     * the run being viewed — these come from the run's id-level Pareto scores, so they change per run.
     */
    public void refreshCategoryValues(SimulationData.SimulationRun run) {
        ParetoPoint point = paretoPointByRunId.get(run.getRunId());
        // A run with no Pareto score returns here, leaving the category rows unchanged.
        if (point == null) return;
        statsTable.updateCategoryValue("Decentralization", Formatting.num(point.decentralization()));
        statsTable.updateCategoryValue("Security", Formatting.num(point.security()));
        statsTable.updateCategoryValue("Scalability", Formatting.num(point.scalability()));
    }

    /** Hides the metrics that no Pareto dimension summarizes, per the given selection. */
    public void applyMetricSelection(ParetoSelection selection) {
        // A set is used because a metric listed under several dimensions should be counted once.
        Set<String> paretoNames = new HashSet<>();
        paretoNames.addAll(selection.decentralizationMetrics());
        paretoNames.addAll(selection.securityMetrics());
        paretoNames.addAll(selection.scalabilityMetrics());
        statsTable.applyMetricSelection(paretoNames);
    }

    /** Clears the rounds line chart for a reset (no run loaded, or no parent). */
    public void clearChart() {
        chart.getData().clear();
        seriesByRunId.clear();
    }

    /** Clears the rounds-metrics tree for a reset (no run loaded, or no parent). */
    public void clearTree() {
        statsTable.clear();
    }

    /**
     * Pushes the selected run's per-round metrics to the stats tree (its values over the rounds) together
     * with the category rows.
     */
    public void displayRun(SimulationData.SimulationRun selected) {
        SimulationData.SimulationResult result = selected.getSimulationResult();
        // Multi-round runs carry simulation_round_results (array-of-arrays). Single-round runs carry
        // only simulation_round_result (a flat list); we wrap it as one round so the UI stays uniform.
        List<List<SimulationData.RoundMetric>> arrayOfArrays =
                (result == null) ? null : result.getSimulationRoundResults();
        List<SimulationData.RoundMetric> singleRound =
                (result == null) ? null : result.getSimulationRoundResult();
        List<List<SimulationData.RoundMetric>> resultList;
        List<String> roundLabels;
        // The per-round list wins when both lists are present. An empty per-round list falls
        // through to the flat list.
        if (arrayOfArrays != null && !arrayOfArrays.isEmpty()) {
            resultList = arrayOfArrays;
            roundLabels = new ArrayList<>();
            for (int index = 0; index < resultList.size(); index++) roundLabels.add("Round " + (index + 1));
        } else if (singleRound != null && !singleRound.isEmpty()) {
            resultList = List.of(singleRound);
            // The tree labels a flat-list run "Round 1 (single)", while the chart labels its
            // single point "Round 1".
            roundLabels = List.of("Round 1 (single)");
        } else {
            resultList = List.of();
            roundLabels = List.of();
        }

        // ── Stats tree data for the per-round metric: gather each metric's values across the kept rounds ──
        Map<String, List<Double>> valuesByMetric = new LinkedHashMap<>();
        Map<String, String> unitByMetric = new LinkedHashMap<>();
        Map<String, List<MetricStatsTablePresenter.DetailRow>> perRoundRowsByMetric = new LinkedHashMap<>();
        for (int roundIndex = 0; roundIndex < resultList.size(); roundIndex++) {
            List<SimulationData.RoundMetric> roundMetrics = resultList.get(roundIndex);
            // A null round is skipped but still uses its index, so the labels of later rounds keep
            // their original position.
            if (roundMetrics == null) continue;
            for (SimulationData.RoundMetric metric : roundMetrics) {
                Double value = metric.getValueAsDouble();
                // Non-numeric values are dropped, so a metric can have fewer samples than there
                // are rounds. A metric with no numeric value at all gets no row.
                if (value == null) continue;
                valuesByMetric.computeIfAbsent(metric.getName(), name -> new ArrayList<>()).add(value);
                // The unit from the first round that reports the metric is kept. Later rounds do
                // not override it.
                unitByMetric.putIfAbsent(metric.getName(), metric.getUnit());
                perRoundRowsByMetric.computeIfAbsent(metric.getName(), name -> new ArrayList<>())
                        .add(new MetricStatsTablePresenter.DetailRow(
                                roundLabels.get(roundIndex), Formatting.num(value), metric.getUnit()));
            }
        }
        Map<String, MetricStatsTablePresenter.MetricSamples> roundSamplesByMetric = new LinkedHashMap<>();
        for (Map.Entry<String, List<Double>> entry : valuesByMetric.entrySet()) {
            String name = entry.getKey();
            roundSamplesByMetric.put(name, new MetricStatsTablePresenter.MetricSamples(
                    unitByMetric.get(name), entry.getValue(),
                    perRoundRowsByMetric.getOrDefault(name, List.of())));
        }

        // The three category rows are derived per run from the id-level Pareto scores, so they change with the
        // selected run.
        Map<String, String> categoryValues = new LinkedHashMap<>();
        // Without a Pareto point the category map stays empty, and the tree gets no category
        // values for this run.
        ParetoPoint point = paretoPointByRunId.get(selected.getRunId());
        if (point != null) {
            categoryValues.put("Decentralization", Formatting.num(point.decentralization()));
            categoryValues.put("Security", Formatting.num(point.security()));
            categoryValues.put("Scalability", Formatting.num(point.scalability()));
        }
        statsTable.display(roundSamplesByMetric, categoryMapping, categoryValues);
    }

    /**
     * Draws the selected metric's per-round values as one line per run, plus a dashed average line.
     * {@code runsToShow} are the series, which is what the user sees as lines; {@code runsForAverage} is
     * the pool the dashed mean is computed over; {@code currentRun} is highlighted with a thicker stroke.
     * {@code titleSuffix} is appended to the chart title. A single-round run draws a one-point line.
     */
    public void updateChart(String selectedMetricName, List<SimulationData.SimulationRun> runsToShow,
                            List<SimulationData.SimulationRun> runsForAverage,
                            SimulationData.SimulationRun currentRun, String titleSuffix) {
        // The chart is rebuilt from scratch on every call. Nothing from the previous metric or run
        // is kept.
        chart.getData().clear();
        // The map is cleared together with the chart data so that applyParetoVisibility only ever
        // touches series that are still on the chart.
        seriesByRunId.clear();
        chart.setTitle("\"" + selectedMetricName + "\" per round, compared across simulations" + titleSuffix);

        // round index → values across the POOL runs. The average is taken over this pool
        // regardless of which lines are drawn.
        Map<Integer, List<Double>> roundToValues = new TreeMap<>();
        // The average pool is independent of runsToShow, so the dashed line can include runs that
        // have no line of their own.
        for (SimulationData.SimulationRun otherRun : runsForAverage) {
            SimulationData.SimulationResult result = otherRun.getSimulationResult();
            if (result == null) continue;
            // Values are pooled by 0-based round index, so runs with fewer rounds drop out of
            // later rounds. For example, if run A has 3 rounds and run B has 2, the "Round 3" mean
            // comes from run A alone.
            for (Map.Entry<Integer, Double> roundValue : roundValues(result, selectedMetricName).entrySet())
                roundToValues.computeIfAbsent(roundValue.getKey(), key -> new ArrayList<>()).add(roundValue.getValue());
        }

        // One line per drawn run, in its Pareto colour; the selected run is highlighted and thicker.
        for (SimulationData.SimulationRun run : runsToShow) {
            SimulationData.SimulationResult result = run.getSimulationResult();
            if (result == null) continue;
            Map<Integer, Double> valueByRound = roundValues(result, selectedMetricName);
            // A run that never reports the metric numerically gets no series and no map entry, so
            // the checkboxes never affect it.
            if (valueByRound.isEmpty()) continue;

            XYChart.Series<String, Number> series = new XYChart.Series<>();
            // Selection is matched with equals on the run itself, not by run id.
            boolean isSelectedRun = run.equals(currentRun);
            series.setName("Simulation (ID " + run.getRunId() + ")" + (isSelectedRun ? " (selected)" : ""));
            for (Map.Entry<Integer, Double> roundValue : valueByRound.entrySet())
                series.getData().add(new XYChart.Data<>("Round " + (roundValue.getKey() + 1), roundValue.getValue()));
            chart.getData().add(series);
            seriesByRunId.put(run.getRunId(), series);

            // Color priority: selected run > filtered-in run > Pareto front status.
            Color lineColor = isSelectedRun ? ParetoCubeBuilder.getHighlightColor()
                    : highlightedRunIds.contains(run.getRunId()) ? ParetoCubeBuilder.getFilteredColor()
                    : ParetoCubeBuilder.getParetoStatusColor(paretoPointByRunId.get(run.getRunId()));
            // Only the selected run gets the thicker stroke. Other lines keep the default width.
            String extraStyle = isSelectedRun ? " -fx-stroke-width: 3px;" : "";
            ChartHighlighter.styleLineSeries(series, ParetoCubeBuilder.toCSS(lineColor), extraStyle);
        }

        // Dashed "Average" line across the pool, in a neutral grey.
        if (!roundToValues.isEmpty()) {
            XYChart.Series<String, Number> average = new XYChart.Series<>();
            average.setName("Average across simulations");
            for (Map.Entry<Integer, List<Double>> roundValues : roundToValues.entrySet()) {
                // Each pooled list is created only on the way to an add, so it always holds at
                // least one value.
                double mean = roundValues.getValue().stream().mapToDouble(Double::doubleValue).average().orElse(0);
                average.getData().add(new XYChart.Data<>("Round " + (roundValues.getKey() + 1), mean));
            }
            chart.getData().add(average);
            ChartHighlighter.styleLineSeries(average, AVERAGE_COLOR,
                    " -fx-stroke-width: 2px; -fx-stroke-dash-array: 6 4;");
        }

        chart.setLegendVisible(true);
        ChartHighlighter.installStatusLegend(chart);
        // Series built above start out visible, so the remembered checkbox state is re-applied
        // here. Without it, every redraw would show lines the user had hidden.
        applyParetoVisibility(frontVisible, dominatedVisible);
    }

    /**
     * Shows or hides the rounds-tab run lines by their Pareto membership, driven by the two checkboxes: hiding
     * both empties the plot; re-showing restores them. Builds nothing — this is show/hide only.
     */
    public void applyParetoVisibility(boolean showFront, boolean showDominated) {
        this.frontVisible = showFront;
        this.dominatedVisible = showDominated;
        // Only the per-run series are in this map. The dashed average line is never hidden by the
        // checkboxes.
        for (Map.Entry<Integer, XYChart.Series<String, Number>> entry : seriesByRunId.entrySet()) {
            ParetoPoint point = paretoPointByRunId.get(entry.getKey());
            // A run without a Pareto point counts as not on the front, so its line follows the
            // Dominated checkbox.
            boolean onFront = point != null && point.paretoOptimal();
            boolean show = onFront ? showFront : showDominated;
            ChartHighlighter.setSeriesVisibleWhenReady(entry.getValue(), show);
        }
    }

    /**
     * Returns the per-round values of the named metric from a single run, keyed by 0-indexed round. Reads
     * {@code simulation_round_results} (one entry per round) when present, otherwise falls back to a single
     * run's flat {@code simulation_round_result} as round 0. Records that don't report the metric in some
     * round contribute no entry for that round.
     */
    private Map<Integer, Double> roundValues(SimulationData.SimulationResult result, String metricName) {
        Map<Integer, Double> valueByRound = new TreeMap<>();
        List<List<SimulationData.RoundMetric>> arrayOfArrays = result.getSimulationRoundResults();
        List<SimulationData.RoundMetric> singleRound = result.getSimulationRoundResult();
        if (arrayOfArrays != null && !arrayOfArrays.isEmpty()) {
            for (int roundIndex = 0; roundIndex < arrayOfArrays.size(); roundIndex++) {
                Double value = findRoundMetricValue(arrayOfArrays.get(roundIndex), metricName);
                if (value != null) valueByRound.put(roundIndex, value);
            }
        } else if (singleRound != null && !singleRound.isEmpty()) {
            // A single-round run is one line point at round 0 in the same chart shape.
            Double value = findRoundMetricValue(singleRound, metricName);
            if (value != null) valueByRound.put(0, value);
        }
        return valueByRound;
    }

    /** Returns the named metric's numeric value within one round's metric list, or null if absent/non-numeric. */
    private Double findRoundMetricValue(List<SimulationData.RoundMetric> roundMetrics, String metricName) {
        // A null round reads as "metric absent", just like a round that lacks the metric.
        if (roundMetrics == null) return null;
        for (SimulationData.RoundMetric roundMetric : roundMetrics) {
            // The first entry with the name decides. If that entry is non-numeric, null is
            // returned without checking later duplicates.
            if (metricName.equals(roundMetric.getName())) return roundMetric.getValueAsDouble();
        }
        return null;
    }
}
