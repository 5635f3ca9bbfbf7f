package org.evsatix.desktop.controller.results;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.SubScene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.Pane;

import org.evsatix.core.analysis.ParetoAnalyzer;
import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.core.analysis.ParetoSelection;
import org.evsatix.desktop.service.filter.SelectMetric;
import org.evsatix.desktop.ui.ParetoCubeBuilder;

/**
 * Hosts the 3D Pareto cube and forwards cube clicks, checkbox toggles and metric changes to the
 * registered callbacks.
 */
public class ParetoViewController {

    @FXML private Pane cubePane;
    @FXML private CheckBox frontCheckBox;
    @FXML private CheckBox dominatedCheckBox;
    @FXML private MenuButton metricMenuButton;

    private ParetoCubeBuilder cubeBuilder;
    private List<ParetoPoint> currentPoints = List.of();
    private Map<Integer, Integer> configIdByRunId;

    /**
     * Callback invoked when the metric selection changes and a new set of points is analyzed.
     */
    private Consumer<List<ParetoPoint>> onPointsChanged = points -> {};
    /**
     * Callback invoked when the user changes the optimization objectives (metrics).
     */
    private Consumer<ParetoSelection> onMetricChanged = s -> {};
    /**
     * Callback invoked when the user clicks a point in the Pareto cube.
     */
    private Consumer<Integer> onPointClicked = runId -> {};
    /**
     * Callback invoked when the Pareto front visibility checkbox is toggled.
     */
    private Consumer<Boolean> onFrontVisibilityChanged = visible -> {};
    /**
     * Callback invoked when the dominated points visibility checkbox is toggled.
     */
    private Consumer<Boolean> onDominatedVisibilityChanged = visible -> {};

    /**
     * A null callback is replaced by a no-op, so the callback fields are never null when invoked.
     */
    public void setOnPointsChanged(Consumer<List<ParetoPoint>> callback) {
        onPointsChanged = callback != null ? callback : points -> {};
    }

    public void setOnMetricChanged(Consumer<ParetoSelection> callback) {
        onMetricChanged = callback != null ? callback : s -> {};
    }

    /**
     * Registers a callback that is called when the user clicks a point in the Pareto cube.
     */
    public void setOnPointClicked(Consumer<Integer> callback) {
        onPointClicked = callback != null ? callback : runId -> {};
    }

    /**
     * Registers a callback that is called when the "Pareto front" checkbox is toggled.
     */
    public void setOnFrontVisibilityChanged(Consumer<Boolean> callback) {
        onFrontVisibilityChanged = callback != null ? callback : visible -> {};
    }

    /**
     * Registers a callback that is called when the "dominated points" checkbox is toggled.
     */
    public void setOnDominatedVisibilityChanged(Consumer<Boolean> callback) {
        onDominatedVisibilityChanged = callback != null ? callback : visible -> {};
    }

    public boolean isFrontVisible() {
        return frontCheckBox.isSelected();
    }

    public boolean isDominatedVisible() {
        return dominatedCheckBox.isSelected();
    }

    /**
     * Does nothing until init has built the cube. The same holds for setSelectedRun.
     */
    public void setRunHighlight(int runId, boolean highlighted) {
        if (cubeBuilder != null) {
            cubeBuilder.setHighlighted(runId, highlighted);
        }
    }

    public void setSelectedRun(int runId) {
        if (cubeBuilder != null) {
            cubeBuilder.setSelectedRun(runId);
        }
    }

    /**
     * Returns an empty list before init. After init it returns the points of the latest metric
     * selection.
     */
    public List<ParetoPoint> getCurrentPoints() {
        return currentPoints;
    }

    /**
     * Call once, after FXML injection. Every call builds a new cube and adds another SubScene and
     * another set of checkbox listeners.
     */
    public void init(List<ParetoPoint> points, Map<Integer, Integer> configIdByRunId) {
        cubeBuilder = new ParetoCubeBuilder();
        SubScene subScene = cubeBuilder.build(points, configIdByRunId);
        // Binding the SubScene size to the pane makes the cube follow resizing of the pane.
        subScene.widthProperty().bind(cubePane.widthProperty());
        subScene.heightProperty().bind(cubePane.heightProperty());
        cubePane.getChildren().add(subScene);

        // The listeners read the callback fields at toggle time, so callbacks registered after
        // init still take effect.
        frontCheckBox.selectedProperty().addListener((obs, was, is) -> {
            cubeBuilder.setFrontVisible(is);
            onFrontVisibilityChanged.accept(is);
        });
        dominatedCheckBox.selectedProperty().addListener((obs, was, is) -> {
            cubeBuilder.setDominatedVisible(is);
            onDominatedVisibilityChanged.accept(is);
        });
        // Wrapped in a lambda instead of passing onPointClicked itself, so a later
        // setOnPointClicked changes the target.
        cubeBuilder.setOnPointClicked(runId -> onPointClicked.accept(runId));

        SelectMetric.init(metricMenuButton);
        SelectMetric.setOnSelectionFinished(this::changeMetricSelection);

        currentPoints = points;
        this.configIdByRunId = configIdByRunId;
    }

    /**
     * Reads the results from ResultsController's static info, so a results view must have been
     * initialised first. The cube and currentPoints are updated before the callbacks run, so a
     * callback calling getCurrentPoints sees the new points.
     */
    private void changeMetricSelection() {
        List<ParetoPoint> newPoints = ParetoAnalyzer.analyze(
                ResultsController.getInfo().results,
                SelectMetric.getSelection()
        );
        cubeBuilder.updatePoints(newPoints, configIdByRunId);
        currentPoints = newPoints;
        onPointsChanged.accept(newPoints);
        onMetricChanged.accept(SelectMetric.getSelection());
    }

}
