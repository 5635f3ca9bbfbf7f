package org.evsatix.desktop.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;

/**
 * Step-by-step tutorial overlay for any scene.
 *
 * <p>Each {@link Step} points, by fx:id, at a node of the real scene.
 * Steps with a {@code before} hook run actual UI actions first (for
 * example opening a tab) before the node's bounds are taken. The
 * overlay re-resolves and re-positions the current step whenever the
 * scene is resized.</p>
 *
 * <p>Implementation: the scene root is swapped in-place for a host
 * that contains the original root plus an overlay layer. The layer
 * shows a dim with a cut-out hole around the target and a
 * "speech card" positioned next to it.</p>
 */
public final class TutorialOverlay {

    /**
     * The dimming is black at 55% opacity.
     */
    private static final Color DIM_COLOR = Color.rgb(0, 0, 0, 0.55);
    private static final Color ACCENT_COLOR = Color.web("#f57c00");
    /**
     * Added on every side of the target: a 100x30 target gives a 112x42 hole.
     */
    private static final double HOLE_PADDING = 6.0;
    private static final double CARD_WIDTH = 320.0;

    /** One entry of a tutorial step's legend. */
    public record LegendEntry(Color color, String label) {}

    /**
     * A tutorial step.
     *
     * @param fxId   fx:id of the node to point at
     * @param text   explanatory text shown in the card
     * @param before optional action executed before positioning on the node
     * @param legend optional legend rendered inside the card; empty otherwise
     */
    public record Step(String fxId, String text, Runnable before, List<LegendEntry> legend) {
        public Step(String fxId, String text) {
            // The before hook may be null, but legend must not be: showCurrentStep iterates it.
            this(fxId, text, null, List.of());
        }
        public Step(String fxId, String text, Runnable before) {
            this(fxId, text, before, List.of());
        }
    }

    private final Scene scene;
    private final List<Step> steps;
    private final Runnable onFinished;
    private final Parent originalRoot;

    private final StackPane wrapper = new StackPane();
    private final Pane overlay = new Pane();
    private final Label textLabel = new Label();
    private final VBox legendBox = new VBox(4);
    private final Label counterLabel = new Label();
    private final Button nextButton = new Button();
    private final VBox card = new VBox(10);
    /**
     * One listener instance, so finish() can remove exactly what start() added.
     */
    private final ChangeListener<Number> resizeListener = (obs, oldVal, newVal) -> showCurrentStep();

    private int currentIndex;

    private TutorialOverlay(Scene scene, List<Step> steps, Runnable onFinished) {
        this.scene = scene;
        this.steps = steps;
        this.onFinished = onFinished;
        // Captured before start() swaps the root, so finish() can put it back.
        this.originalRoot = scene.getRoot();
    }

    /**
     * Starts the tutorial on the given scene.
     *
     * @param scene the scene to overlay
     * @param steps the ordered steps; silently ignored if empty
     * @param onFinished run after the tutorial ends (finish, skip or
     *                   no remaining target)
     */
    public static void show(Scene scene, List<Step> steps, Runnable onFinished) {
        // With empty or null steps, onFinished is not run. A null onFinished is allowed.
        if (scene == null || steps == null || steps.isEmpty()) return;
        new TutorialOverlay(scene, steps, onFinished).start();
    }

    /** Builds legend entries from the given status colors. */
    public static List<LegendEntry> legendOf(ParetoStatusColor... statuses) {
        List<LegendEntry> entries = new ArrayList<>();
        for (ParetoStatusColor status : statuses) {
            entries.add(new LegendEntry(status.color(), status.label()));
        }
        return entries;
    }

    private void start() {
        buildCard();
        // The wrapper must become the root before originalRoot is added to it; JavaFX rejects a
        // node that is still a scene root as a child.
        scene.setRoot(wrapper);
        // The overlay is added after the original root, so it draws on top.
        wrapper.getChildren().addAll(originalRoot, overlay);
        scene.widthProperty().addListener(resizeListener);
        scene.heightProperty().addListener(resizeListener);
        currentIndex = 0;
        showCurrentStep();
    }

    private void buildCard() {
        textLabel.setWrapText(true);
        // Leaves room for the card's 14 px padding on each side: 320 - 30 = 290.
        textLabel.setMaxWidth(CARD_WIDTH - 30);
        textLabel.setFont(Font.font(13));

        counterLabel.setStyle("-fx-text-fill: #888888;");
        Button skip = new Button("Skip tutorial");
        skip.setOnAction(e -> finish());
        // Enter advances the tutorial.
        nextButton.setDefaultButton(true);
        nextButton.setOnAction(e -> {
            currentIndex++;
            if (currentIndex >= steps.size()) {
                finish();
            } else {
                showCurrentStep();
            }
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, counterLabel, spacer, skip, nextButton);

        card.getChildren().addAll(textLabel, legendBox, buttons);
        card.setPadding(new Insets(14));
        card.setMaxWidth(CARD_WIDTH);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 8;"
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.4), 12, 0, 0, 3);");
    }

    /**
     * Runs on every resize. The before hook of the current step runs again each time, and the
     * target must already exist before its hook runs. Skipped steps are not revisited.
     */
    private void showCurrentStep() {
        // Skip steps whose target is not found in the scene graph
        Node target = null;
        while (currentIndex < steps.size()) {
            target = scene.lookup("#" + steps.get(currentIndex).fxId());
            if (target != null) break;
            currentIndex++;
        }
        if (currentIndex >= steps.size()) {
            // No remaining target ends the tutorial, including the onFinished call.
            finish();
            return;
        }
        Step step = steps.get(currentIndex);
        if (step.before() != null) {
            step.before().run();
            // Force a CSS and layout pass after the action so the
            // target has up-to-date bounds.
            wrapper.applyCss();
            wrapper.layout();
        }
        // Scene coordinates match overlay coordinates because the overlay sits at the wrapper's
        // origin, filling the scene.
        Bounds t = target.localToScene(target.getBoundsInLocal());

        double sceneW = scene.getWidth();
        double sceneH = scene.getHeight();

        // Everything is rebuilt per call; the card is re-added below.
        overlay.getChildren().clear();

        // Dim with a hole around the target, plus an accent outline.
        Rectangle full = new Rectangle(0, 0, sceneW, sceneH);
        Rectangle hole = new Rectangle(
            t.getMinX() - HOLE_PADDING, t.getMinY() - HOLE_PADDING,
            t.getWidth() + 2 * HOLE_PADDING, t.getHeight() + 2 * HOLE_PADDING);
        Shape dim = Shape.subtract(full, hole);
        dim.setFill(DIM_COLOR);
        overlay.getChildren().add(dim);
        Rectangle border = new Rectangle(hole.getX(), hole.getY(), hole.getWidth(), hole.getHeight());
        border.setFill(Color.TRANSPARENT);
        border.setStroke(ACCENT_COLOR);
        border.setStrokeWidth(2.5);
        border.setArcWidth(10);
        border.setArcHeight(10);
        // The outline must not take clicks.
        border.setMouseTransparent(true);
        overlay.getChildren().add(border);

        // Card content for this step.
        textLabel.setText(step.text());
        legendBox.getChildren().clear();
        for (LegendEntry entry : step.legend()) {
            Label label = new Label(entry.label());
            label.setFont(Font.font(12));
            HBox row = new HBox(8, new Circle(6, entry.color()), label);
            row.setAlignment(Pos.CENTER_LEFT);
            legendBox.getChildren().add(row);
        }
        // Unmanaged while empty, so the hidden box adds no height or VBox spacing.
        legendBox.setManaged(!step.legend().isEmpty());
        legendBox.setVisible(!step.legend().isEmpty());
        counterLabel.setText((currentIndex + 1) + " / " + steps.size());
        nextButton.setText(currentIndex == steps.size() - 1 ? "Done" : "Next");

        overlay.getChildren().add(card);
        // The card must be in the scene and styled before prefHeight is read, or the first
        // measurement ignores the CSS padding and fonts.
        card.applyCss();
        double cardH = card.prefHeight(CARD_WIDTH);

        // Position the card next to the target, inside the window.
        double gap = 12;
        double x;
        double y;
        // The upper bound is raised to 10 when the window is narrow. At width 300, 300 - 320 - 10
        // = -30, so the card pins at x = 10.
        double alignedX = clamp(t.getMinX(), 10, Math.max(10, sceneW - CARD_WIDTH - 10));
        double alignedY = clamp(t.getMinY(), 10, Math.max(10, sceneH - cardH - 10));
        // Placement is tried in order: below, right, left, then above. The last case is clamped to
        // the top margin and may overlap the target.
        if (hole.getY() + hole.getHeight() + gap + cardH <= sceneH - 10) {
            // Below the target, left edge aligned.
            x = alignedX;
            y = hole.getY() + hole.getHeight() + gap;
        } else if (hole.getX() + hole.getWidth() + gap + CARD_WIDTH <= sceneW - 10) {
            // To the right of the target.
            x = hole.getX() + hole.getWidth() + gap;
            y = alignedY;
        } else if (hole.getX() - gap - CARD_WIDTH >= 10) {
            // To the left of the target.
            x = hole.getX() - gap - CARD_WIDTH;
            y = alignedY;
        } else {
            // Above the target.
            x = alignedX;
            y = Math.max(10, hole.getY() - gap - cardH);
        }
        card.setLayoutX(x);
        card.setLayoutY(y);
    }

    private void finish() {
        // Removing the listeners stops later resizes from re-running a finished tutorial.
        scene.widthProperty().removeListener(resizeListener);
        scene.heightProperty().removeListener(resizeListener);
        // originalRoot must leave the wrapper before it can be set as the scene root again.
        wrapper.getChildren().clear();
        scene.setRoot(originalRoot);
        if (onFinished != null) onFinished.run();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
