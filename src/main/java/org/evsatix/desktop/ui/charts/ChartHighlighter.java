package org.evsatix.desktop.ui.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;

import org.evsatix.desktop.ui.ParetoStatusColor;

/**
 * Helpers for styling JavaFX chart nodes once they exist. Each change is reapplied on later
 * pulses, up to {@code MAX_RETRIES} times.
 */
public final class ChartHighlighter {

    /**
     * Attempt 0 runs on the calling thread and attempts 1 to 20 are queued with Platform.runLater,
     * so each chain makes at most 21 passes and then stops.
     */
    private static final int MAX_RETRIES = 20;

    /**
     * The visibility listener installed on each node property. Weak keys, and listeners that
     * reach the property only through their argument, so a dropped chart is not kept.
     */
    private static final Map<ReadOnlyObjectProperty<Node>, ChangeListener<Node>> VISIBILITY_LISTENERS =
            new WeakHashMap<>();

    private ChartHighlighter() {}

    /**
     * Reapply the given inline style to a node whenever it appears in the scene graph.
     *
     * @param nodeProperty read-only property exposing the node
     * @param style the inline style to apply
     */
    public static void styleNodeWhenReady(ReadOnlyObjectProperty<Node> nodeProperty, String style) {
        reapplyStyle(nodeProperty, style, 0);
        // Each newly installed non-null node starts a fresh chain of 21 passes. The listener is
        // never removed, so it fires for as long as the property lives.
        nodeProperty.addListener((obs, oldNode, newNode) -> {
            if (newNode != null) {
                reapplyStyle(nodeProperty, style, 0);
            }
        });
    }

    /**
     * A null node is skipped, but the chain still continues, so a node that appears within the
     * retry window is still styled.
     */
    private static void reapplyStyle(ReadOnlyObjectProperty<Node> nodeProperty, String style, int attempt) {
        Node node = nodeProperty.get();
        if (node != null) {
            node.setStyle(style);
        }
        if (attempt < MAX_RETRIES) {
            Platform.runLater(() -> reapplyStyle(nodeProperty, style, attempt + 1));
        }
    }

    /**
     * Show or hide a node whenever it appears in the scene graph.
     *
     * @param nodeProperty read-only property exposing the node
     * @param visible whether the node should be visible
     */
    public static void setNodeVisibleWhenReady(ReadOnlyObjectProperty<Node> nodeProperty, boolean visible) {
        reapplyVisibility(nodeProperty, visible, 0);
        ChangeListener<Node> listener = (obs, oldNode, newNode) -> {
            if (newNode != null) {
                reapplyVisibility(obs, visible, 0);
            }
        };
        // Each toggle replaces the property's earlier listener instead of adding another one.
        ChangeListener<Node> previous = VISIBILITY_LISTENERS.put(nodeProperty, listener);
        if (previous != null) {
            nodeProperty.removeListener(previous);
        }
        nodeProperty.addListener(listener);
    }

    /**
     * Same pass and retry scheme as reapplyStyle, applied to visibility.
     */
    private static void reapplyVisibility(ObservableValue<? extends Node> nodeProperty, boolean visible, int attempt) {
        Node node = nodeProperty.getValue();
        if (node != null) {
            node.setVisible(visible);
            // Managed is set together with visible so a hidden node takes no layout space in its
            // parent.
            node.setManaged(visible);
        }
        if (attempt < MAX_RETRIES) {
            Platform.runLater(() -> reapplyVisibility(nodeProperty, visible, attempt + 1));
        }
    }

    /**
     * Toggle a series node and all its data point nodes once they exist in the scene graph.
     *
     * @param series the series to toggle
     * @param visible whether the series should be visible
     */
    public static void setSeriesVisibleWhenReady(XYChart.Series<String, Number> series, boolean visible) {
        // Only points present in getData() at call time are covered; points added later are not
        // toggled.
        setNodeVisibleWhenReady(series.nodeProperty(), visible);
        for (XYChart.Data<String, Number> point : series.getData()) {
            setNodeVisibleWhenReady(point.nodeProperty(), visible);
        }
    }

    /**
     * Style a series line and its point markers with the given CSS color.
     *
     * @param series the series to style
     * @param colorHex the CSS color (for example {@code -fx-teal} or {@code #ef4444})
     * @param strokeExtra extra stroke rules (for example dash pattern)
     */
    public static void styleLineSeries(XYChart.Series<String, Number> series, String colorHex, String strokeExtra) {
        // strokeExtra is appended right after the color's semicolon, so it must be complete
        // declarations such as "-fx-stroke-dash-array: 4 4;" or an empty string.
        styleNodeWhenReady(series.nodeProperty(), "-fx-stroke: " + colorHex + ";" + strokeExtra);
        for (XYChart.Data<String, Number> point : series.getData()) {
            // Two comma-separated background layers: the series color first, then white.
            styleNodeWhenReady(point.nodeProperty(), "-fx-background-color: " + colorHex + ", white;");
        }
    }

    /**
     * Move and size the horizontal reference {@code line} in the chart overlay. The y position
     * follows {@code yAxis}, and the line spans the plot area. For null values the line is hidden.
     *
     * @param chart the owning chart
     * @param yAxis the axis whose scale defines the reference value
     * @param line the line rendered in the chart overlay
     * @param value the reference value, or null to hide the line
     */
    public static void repositionReferenceLine(Chart chart, NumberAxis yAxis, Line line, Double value) {
        // The line keeps the latest value, so the retries of an earlier call stop once another
        // value (or null) is asked for.
        line.setUserData(value);
        repositionReferenceLine(chart, yAxis, line, value, 0);
    }

    private static void repositionReferenceLine(Chart chart, NumberAxis yAxis, Line line, Double value, int attempt) {
        if (!Objects.equals(line.getUserData(), value)) {
            return;
        }
        // A null value hides the line at once and schedules no retries.
        if (value == null) {
            line.setVisible(false);
            return;
        }

        Node plotBackground = chart.lookup(".chart-plot-background");
        Node overlay = line.getParent();
        // A zero-width plot background means the chart has not been laid out yet, so positioning
        // is skipped on this pass and retried later.
        boolean ready = plotBackground != null && overlay != null
                && plotBackground.getBoundsInLocal().getWidth() > 0;

        if (ready) {
            double displayY = yAxis.getDisplayPosition(value);
            // The axis and the overlay have different parents, so the axis-local y is mapped
            // through scene coordinates into overlay space.
            Point2D yPointInOverlay = overlay.sceneToLocal(yAxis.localToScene(0, displayY));
            Bounds plotBoundsInOverlay = overlay.sceneToLocal(
                    plotBackground.localToScene(plotBackground.getBoundsInLocal()));

            line.setStartX(plotBoundsInOverlay.getMinX());
            line.setEndX(plotBoundsInOverlay.getMaxX());
            line.setStartY(yPointInOverlay.getY());
            line.setEndY(yPointInOverlay.getY());
            line.setVisible(true);
        }

        // Retries continue after a successful pass, so the line follows layout changes within the
        // window, until a later call changes the value. After the last attempt it is not moved
        // again unless this method is called again.
        if (attempt < MAX_RETRIES) {
            Platform.runLater(() -> repositionReferenceLine(chart, yAxis, line, value, attempt + 1));
        }
    }

    /**
     * Replace the content of the chart's legend with one colored swatch per
     * {@link ParetoStatusColor}.
     *
     * @param chart the chart to install the legend on
     */
    public static void installStatusLegend(Chart chart) {
        installStatusLegend(chart, 0);
    }

    private static void installStatusLegend(Chart chart, int attempt) {
        Node legendNode = chart.lookup(".chart-legend");
        // If no legend is found, or it is not a Pane, this pass changes nothing.
        if (legendNode instanceof Pane legendPane) {
            // setAll replaces whatever the chart put in the legend on every pass, so series
            // entries rebuilt by the chart are overwritten while retries last.
            legendPane.getChildren().setAll(buildLegendItems());
        }
        if (attempt < MAX_RETRIES) {
            Platform.runLater(() -> installStatusLegend(chart, attempt + 1));
        }
    }

    private static List<Node> buildLegendItems() {
        List<Node> items = new ArrayList<>();
        // One item per enum constant, in declaration order.
        for (ParetoStatusColor status : ParetoStatusColor.values()) {
            items.add(legendItem(status));
        }
        return items;
    }

    private static Node legendItem(ParetoStatusColor status) {
        Region swatch = new Region();
        // Equal pref, min and max sizes fix the swatch at 10x10 px, however the HBox resizes.
        swatch.setPrefSize(10, 10);
        swatch.setMinSize(10, 10);
        swatch.setMaxSize(10, 10);
        swatch.setStyle("-fx-background-color: " + status.css() + "; -fx-background-radius: 2;");

        Label label = new Label(status.label());
        // 4 px gap between swatch and label.
        HBox item = new HBox(4, swatch, label);
        item.setAlignment(Pos.CENTER_LEFT);
        return item;
    }
}
