/*
 * Builds a JavaFX tree table of metric statistics that is three levels deep under a hidden root:
 * category rows, one row per metric, and optional detail rows beneath each metric. display turns
 * the caller's samples into an immutable MetricStat per row, computing the mean, population
 * standard deviation and coefficient of variation. A cell factory and a row factory style those
 * rows, and the row factory reads the shared selectedMetricNames set. Setting that set through
 * applyMetricSelection and then refreshing the table redraws every row, dimming metric rows
 * outside the set. Selection listeners receive only the metric name carried by chartable metric
 * rows.
 */
package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;

import org.evsatix.desktop.service.validation.Formatting;

/**
 * Renders measured metrics in a categorized table and notifies listeners of the selected metric.
 */
public final class MetricStatsTablePresenter {

    private final TreeTableView<MetricStat> table;
    /**
     * Read by every row's updateItem, so a change shows only after table.refresh(); null means
     * nothing is dimmed.
     */
    Set<String> selectedMetricNames = null;

    /** Wires table columns to {@link MetricStat} items and installs the category-aware cell and row factories. */
    public MetricStatsTablePresenter(TreeTableView<MetricStat> table,
                                     TreeTableColumn<MetricStat, String> nameColumn,
                                     TreeTableColumn<MetricStat, String> averageColumn,
                                     TreeTableColumn<MetricStat, String> unitColumn,
                                     TreeTableColumn<MetricStat, String> stdDevColumn,
                                     TreeTableColumn<MetricStat, String> covColumn) {
        this.table = table;
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getDisplayName()));
        averageColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getAverage()));
        unitColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getUnit()));
        stdDevColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getStdDev()));
        covColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getCov()));
        nameColumn.setCellFactory(column -> new TreeTableCell<MetricStat, String>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused across rows, so the text and bold style must be reset for empty
                // cells or they would leak onto other rows.
                if (empty || value == null) { setText(null); setStyle(""); return; }
                // Looks up the row's own item, because the cell value is only the display name and
                // cannot tell a header from a metric.
                MetricStat stat = getTreeTableRow().getItem();
                setText(value);
                setStyle(stat != null && stat.isCategoryHeader()
                        ? "-fx-font-weight: bold; -fx-text-fill: #1f3a8f;" : "");
            }
        });
        setupRowOpacity();
    }

    private void setupRowOpacity() {
        table.setRowFactory(treeView -> new TreeTableRow<MetricStat>() {
            @Override
            protected void updateItem(MetricStat stat, boolean empty) {
                super.updateItem(stat, empty);
                if (empty || stat == null) { setOpacity(1.0); return; }
                // Category headers always stay fully opaque; a metric or detail row stays opaque
                // only when no filter is set or its metric name is in the set.
                boolean isSelected = stat.isCategoryHeader() ||
                        selectedMetricNames == null ||
                        selectedMetricNames.contains(stat.getMetricName());
                setOpacity(isSelected ? 1.0 : 0.4);
            }
        });
    }

    /** Highlights metric rows whose names are in {@code selectedMetricNames}; {@code null} highlights everything. */
    public void applyMetricSelection(Set<String> selectedMetricNames) {
        this.selectedMetricNames = selectedMetricNames;
        table.refresh();
    }

    /** Registers {@code handler} for the metric name chosen by the user. */
    public void onMetricSelected(Consumer<String> handler) {
        // Each call adds another listener, so handlers accumulate. Category and detail rows, and
        // metric rows without samples, carry a null metric name and are ignored.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            if (newSelection != null && newSelection.getValue() != null
                    && newSelection.getValue().getMetricName() != null) {
                handler.accept(newSelection.getValue().getMetricName());
            }
        });
    }

    /** Returns the currently selected metric name, or {@code null} if no metric row is selected. */
    public String selectedMetricName() {
        TreeItem<MetricStat> selected = table.getSelectionModel().getSelectedItem();
        return selected != null && selected.getValue() != null ? selected.getValue().getMetricName() : null;
    }

    /** Empties the table. */
    public void clear() {
        table.setRoot(null);
    }

    /** Updates the displayed aggregate value of a category row while leaving metric rows unchanged. */
    public void updateCategoryValue(String categoryName, String value) {
        TreeItem<MetricStat> root = table.getRoot();
        if (root == null) return;
        for (TreeItem<MetricStat> categoryItem : root.getChildren()) {
            MetricStat stat = categoryItem.getValue();
            // Only top-level category rows are searched, and the first whose display name matches
            // wins. A name with no match changes nothing.
            if (stat != null && stat.isCategoryHeader() && categoryName.equals(stat.getDisplayName())) {
                // MetricStat is immutable, so a new header item replaces the old one, and setValue
                // makes the tree redraw that row.
                categoryItem.setValue(MetricStat.category(categoryName, value));
                return;
            }
        }
    }

    /** Renders all metrics grouped by category, with empty category values. */
    public void display(Map<String, MetricSamples> samplesByMetric,
                        Map<String, String> categoryMapping) {
        display(samplesByMetric, categoryMapping, Map.of());
    }

    /** Renders the metric tree with the given values displayed on category rows. */
    public void display(Map<String, MetricSamples> samplesByMetric,
                        Map<String, String> categoryMapping,
                        Map<String, String> categoryValues) {
        // Group metric names by their category, preserving insertion order.
        Map<String, List<String>> metricNamesByCategory = new LinkedHashMap<>();
        for (String metricName : samplesByMetric.keySet()) {
            // Metrics missing from the mapping are grouped under "Uncategorized". Categories are
            // ordered by where their first metric comes in samplesByMetric's iteration order.
            String category = categoryMapping.getOrDefault(metricName, "Uncategorized");
            metricNamesByCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(metricName);
        }

        // The root only holds the categories; it is hidden below, so the categories appear as the
        // top-level rows.
        TreeItem<MetricStat> root = new TreeItem<>(MetricStat.category("All Metrics"));
        root.setExpanded(true);

        for (var categoryEntry : metricNamesByCategory.entrySet()) {
            String categoryName = categoryEntry.getKey();

            TreeItem<MetricStat> categoryNode =
                    new TreeItem<>(MetricStat.category(categoryName,
                            categoryValues.getOrDefault(categoryName, "")));
            categoryNode.setExpanded(true);

            for (String metricName : categoryEntry.getValue()) {
                MetricSamples samples = samplesByMetric.get(metricName);
                TreeItem<MetricStat> metricItem = new TreeItem<>(metricRow(metricName, samples));
                // Detail rows become children of their metric row, so they stay hidden until that
                // metric is expanded.
                for (DetailRow detail : samples.detailRows) {
                    metricItem.getChildren().add(new TreeItem<>(MetricStat.detail(
                            detail.label, detail.value, detail.unit)));
                }
                categoryNode.getChildren().add(metricItem);
            }
            root.getChildren().add(categoryNode);
        }

        // The root is hidden before it is attached, so the "All Metrics" placeholder row never
        // shows.
        table.setShowRoot(false);
        table.setRoot(root);
    }

    private MetricStat metricRow(String metricName, MetricSamples samples) {
        List<Double> values = samples.values;
        String averageText = "–";
        String stdDevText = "–";
        String covText = "–";
        
        if (!values.isEmpty()) {
            // Example: values 2 and 4 give a mean of 3 and a variance of (1 + 1) / 2 = 1, a
            // population variance that divides by n. That makes the standard deviation 1 and the
            // coefficient of variation 1 / 3.
            double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
            double variance = values.stream()
                    .mapToDouble(v -> (v - mean) * (v - mean))
                    .average().orElse(0.0);
            double stdDev = Math.sqrt(variance);
            
            averageText = Formatting.num(mean);
            stdDevText = Formatting.num(stdDev);
            // With a mean of zero the ratio would be infinite or NaN, so the dash placeholder is
            // kept instead.
            covText = mean != 0 ? Formatting.num(stdDev / mean) : "–";
        }

        // Only metrics with at least one sample keep their real name as metricName; otherwise it
        // is null, and selecting the row notifies no listener.
        boolean chartable = !values.isEmpty();
        return MetricStat.metric(
                Formatting.safe(metricName),
                averageText,
                Formatting.safe(samples.unit),
                stdDevText,
                covText,
                chartable ? metricName : null);
    }

    /** Row model for the metric stats tree; {@link #isCategoryHeader()} distinguishes group rows. */
    public static final class MetricStat {
        /**
         * Which fields are filled depends on the factory used: headers put their aggregate in
         * average, and detail rows put their value there too.
         */
        private final String displayName, average, unit, stdDev, cov, metricName;
        private final boolean categoryHeader;

        private MetricStat(String displayName, String average, String unit, String stdDev, String cov,
                           boolean categoryHeader, String metricName) {
            this.displayName = displayName;
            this.average = average;
            this.unit = unit;
            this.stdDev = stdDev;
            this.cov = cov;
            this.categoryHeader = categoryHeader;
            this.metricName = metricName;
        }

        /**
         * Category header with an empty aggregate value, used for the hidden root.
         */
        static MetricStat category(String name) {
            return category(name, "");
        }

        static MetricStat category(String name, String value) {
            return new MetricStat(name, value, "", "", "", true, null);
        }

        static MetricStat metric(String displayName, String average, String unit, String stdDev, String cov, String metricName) {
            return new MetricStat(displayName, average, unit, stdDev, cov, false, metricName);
        }

        static MetricStat detail(String displayName, String value, String unit) {
            return new MetricStat(displayName, value, unit, "", "", false, null);
        }

        public String getDisplayName() { return displayName; }
        public String getAverage() { return average; }
        public String getUnit() { return unit; }
        public String getStdDev() { return stdDev; }
        public String getCov() { return cov; }
        public boolean isCategoryHeader() { return categoryHeader; }
        public String getMetricName() { return metricName; }
    }


    /** Immutable input for one metric: its unit, the raw sample values, and optional detail rows. */
    public static final class MetricSamples {
        /**
         * The constructor stores the given lists themselves; display reads values and detailRows,
         * so neither may be null.
         */
        final String unit;
        final List<Double> values;
        final List<DetailRow> detailRows;

        public MetricSamples(String unit, List<Double> values) {
            this(unit, values, List.of());
        }

        public MetricSamples(String unit, List<Double> values, List<DetailRow> detailRows) {
            this.unit = unit;
            this.values = values;
            this.detailRows = detailRows;
        }
    }

    /** Extra non-chartable measurement appended beneath a metric row. */
    public static final class DetailRow {
        /**
         * label becomes the detail row's name, value goes in the average column, and unit goes in
         * the unit column.
         */
        final String label, value, unit;

        public DetailRow(String label, String value, String unit) {
            this.label = label;
            this.value = value;
            this.unit = unit;
        }
    }
}
