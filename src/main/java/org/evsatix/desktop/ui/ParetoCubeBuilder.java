package org.evsatix.desktop.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import org.evsatix.core.analysis.ParetoPoint;

/**
 * Builds an interactive 3D Pareto-front scatter plot: a wireframe cube with
 * three shaded back panes and grid lines, points coloured by Pareto status,
 * axis labels and ticks, and a drag-to-rotate / scroll-to-zoom camera. Axes:
 * <ul>
 *   <li>x — Decentralization</li>
 *   <li>y — Security (higher values drawn higher up)</li>
 *   <li>z — Scalability</li>
 * </ul>
 *
 * <p>Point colours come from {@link ParetoStatusColor}; runs can additionally be
 * marked as highlighted ({@link #setHighlighted(int, boolean)}) or selected
 * ({@link #setSelectedRun(Integer)}).
 */
public final class ParetoCubeBuilder {
    /**
     * Cube edge length in scene units; metrics in 0..1 are scaled by it, e.g. 0.5 → 160.
     */
    private static final double SIZE = 320.0;
    private static final double POINT_RADIUS = 6.0;
    private static final double EDGE_THICKNESS = 1.2;
    private static final double AXIS_THICKNESS = 2.0;
    private static final Color BACKGROUND = Color.web("#ffffff");
    private static final Color EDGE_COLOR = Color.web("#c4c4c4");
    /** Grid lines drawn on the visible panes; PANE_COLOR is their fill. */
    private static final Color GRID_COLOR = Color.web("#ffffff");
    private static final Color PANE_COLOR = Color.web("#ececec");
    private static final Color AXIS_COLOR = Color.web("#5a5a5a");
    private static final Color LABEL_COLOR = Color.web("#333333");
    private static final Color TICK_LABEL_COLOR = Color.web("#666666");
    /** Intervals per axis for ticks and grid lines. */
    private static final int TICK_STEPS = 5;
    private static final double GRID_THICKNESS = 1.0;
    private static final double TICK_LENGTH = 7.0;

    /**
     * Initial view angles; dragging keeps rotateX within -90..15, so 15 is its upper limit.
     */
    private final Rotate rotateX = new Rotate(15, Rotate.X_AXIS);
    private final Rotate rotateY = new Rotate(25, Rotate.Y_AXIS);
    private PerspectiveCamera camera;
    private double anchorX;
    private double anchorY;
    private double anchorAngleX;
    private double anchorAngleY;
    /** Inverse of {@link #rotateY}/{@link #rotateX}: keeps the labels facing the camera. */
    private final Rotate labelBillboardY = new Rotate(0, Rotate.Y_AXIS);
    private final Rotate labelBillboardX = new Rotate(0, Rotate.X_AXIS);
    /** Front and dominated points sit in separate groups so they can be shown and hidden independently. */
    private final Group frontPoints = new Group();
    private final Group dominatedPoints = new Group();
    /** Overlay group holding the currently highlighted and selected spheres. */
    private final Group highlightedPoints = new Group();
    private final Map<Integer, Sphere> sphereByRunId = new HashMap<>();
    private final Map<Integer, Boolean> frontByRunId = new HashMap<>();
    private final Map<Integer, Color> baseColorByRunId = new HashMap<>();
    private final Set<Integer> highlightedRunIds = new HashSet<>();
    /**
     * null means no run is selected.
     */
    private Integer selectedRunId = null;
    /**
     * Starts as a no-op so clicks never need a null check.
     */
    private Consumer<Integer> onPointClicked = runId -> {};

    public SubScene build(List<ParetoPoint> points, Map<Integer, Integer> configIdByRunId) {
        Group chart = new Group();
        addFacePanes(chart);
        addFaceGrids(chart);
        addEdges(chart);
        addAxisLabels(chart);
        addTicks(chart);
        // The chart is lit flat by a white ambient light, while the points get a
        // softer ambient light plus a point light so they read as 3D.
        Group dataPoints = new Group(frontPoints, dominatedPoints, highlightedPoints);
        // Fills the three point groups already placed inside dataPoints.
        addPoints(points, configIdByRunId);

        Group cube = new Group(chart, dataPoints);
        // Centre the cube on the rotation pivot.
        cube.setTranslateX(-SIZE / 2.0);
        cube.setTranslateY(-SIZE / 2.0);
        cube.setTranslateZ(-SIZE / 2.0);
        Group world = new Group(cube);
        world.getTransforms().addAll(rotateX, rotateY);

        AmbientLight flatLight = new AmbientLight(Color.WHITE);   // axes, edges, grids and labels
        // A light with a non-empty scope only lights the listed nodes, so the point light never
        // shades the chart.
        flatLight.getScope().add(chart);
        AmbientLight softLight = new AmbientLight(Color.color(0.7, 0.7, 0.7));  // spheres
        softLight.getScope().add(dataPoints);
        // Placed outside the rotated world, so it stays fixed while the cube turns.
        PointLight pointLight = new PointLight(Color.color(0.5, 0.5, 0.5));
        pointLight.setTranslateX(-400);
        pointLight.setTranslateY(-350);
        pointLight.setTranslateZ(-700);
        pointLight.getScope().add(dataPoints);
        Group root = new Group(world, flatLight, softLight, pointLight);
        // The depth buffer (true) makes panes, edges and spheres hide each other by depth rather
        // than by child order.
        SubScene subScene = new SubScene(root, 720.0, 540.0, true, SceneAntialiasing.BALANCED);
        subScene.setFill(BACKGROUND);

        // Camera at z = -1000 looks along +z at the centred cube; its half-diagonal is about 277,
        // so the scroll limit of -450 keeps the camera outside it.
        camera = new PerspectiveCamera(true);
        camera.setNearClip(0.1);
        camera.setFarClip(5000.0);
        camera.setTranslateZ(-1000.0);
        subScene.setCamera(camera);

        installMouseHandlers(subScene);
        // Apply the inverse of the initial 15°/25° rotation before the first drag.
        updateLabelBillboards();
        return subScene;
    }

    private void addEdges(Group parent) {
        // JavaFX y grows downward, so y = s is the floor and (0, s, 0) is the corner where all
        // three metrics are 0.
        double s = SIZE;
        // Three axis edges starting at the origin corner (0, s, 0)
        parent.getChildren().add(edge(0, s, 0, s, s, 0, AXIS_COLOR, AXIS_THICKNESS));     // x: z=0, y=s (Decentralization)
        parent.getChildren().add(edge(0, s, 0, 0, 0, 0, AXIS_COLOR, AXIS_THICKNESS));     // y: x=0, z=0 (Security)
        parent.getChildren().add(edge(0, s, 0, 0, s, s, AXIS_COLOR, AXIS_THICKNESS));     // z: x=0, y=s (Scalability)
        // Remaining edges in light grey
        parent.getChildren().add(edge(s, s, 0, s, 0, 0, EDGE_COLOR, EDGE_THICKNESS));           // y at x=s, z=0
        parent.getChildren().add(edge(s, s, 0, s, s, s, EDGE_COLOR, EDGE_THICKNESS));           // z at x=s, y=s
        parent.getChildren().add(edge(0, 0, 0, s, 0, 0, EDGE_COLOR, EDGE_THICKNESS));           // x at y=0, z=0
        parent.getChildren().add(edge(0, 0, 0, 0, 0, s, EDGE_COLOR, EDGE_THICKNESS));           // z at x=0, y=0
        parent.getChildren().add(edge(0, s, s, s, s, s, EDGE_COLOR, EDGE_THICKNESS));           // x at y=s, z=s
        parent.getChildren().add(edge(0, s, s, 0, 0, s, EDGE_COLOR, EDGE_THICKNESS));           // y at x=0, z=s
        parent.getChildren().add(edge(s, 0, 0, s, 0, s, EDGE_COLOR, EDGE_THICKNESS));           // z at x=s, y=0
        parent.getChildren().add(edge(s, s, s, s, 0, s, EDGE_COLOR, EDGE_THICKNESS));           // y at x=s, z=s
        parent.getChildren().add(edge(0, 0, s, s, 0, s, EDGE_COLOR, EDGE_THICKNESS));           // x at y=0, z=s
    }

    private Node edge(double x1, double y1, double z1,
                      double x2, double y2, double z2,
                      Color color, double thickness) {
        // The box is built along z with the segment's length and centred on the segment's
        // midpoint.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        Box box = new Box(thickness, thickness, length);
        box.setMaterial(new PhongMaterial(color));
        box.setTranslateX((x1 + x2) / 2.0);
        box.setTranslateY((y1 + y2) / 2.0);
        box.setTranslateZ((z1 + z2) / 2.0);

        Point3D direction = new Point3D(dx, dy, dz).normalize();
        Point3D zAxis = new Point3D(0, 0, 1);
        Point3D rotationAxis = zAxis.crossProduct(direction);
        // Clamping the dot product to [-1, 1] stops rounding from turning acos into NaN.
        double angle = Math.toDegrees(Math.acos(clamp(zAxis.dotProduct(direction), -1.0, 1.0)));
        // A zero cross product means the segment is parallel or anti-parallel to z, with no usable
        // axis; parallel needs no turn, anti-parallel gets a 180° flip.
        if (rotationAxis.magnitude() > 1e-9) {
            // The transforms list applies before the translate properties, so the box turns about
            // its own centre and is then moved to the midpoint.
            box.getTransforms().add(new Rotate(angle, rotationAxis));
        } else if (angle > 90.0) {
            box.getTransforms().add(new Rotate(180.0, Rotate.X_AXIS));
        }
        return box;
    }

    private void addFacePanes(Group parent) {
        double s = SIZE;
        PhongMaterial material = new PhongMaterial(PANE_COLOR);
        // Panes are 1 thick and offset 1.5 outside the cube, spanning s+1..s+2, so they clear an
        // axis box's half-thickness of 1 and do not fight edges or grid lines in the depth buffer.
        Box bottom = new Box(s, 1.0, s);
        bottom.setMaterial(material);
        bottom.setTranslateX(s / 2.0);
        bottom.setTranslateY(s + 1.5);
        bottom.setTranslateZ(s / 2.0);

        Box leftWall = new Box(1.0, s, s);
        leftWall.setMaterial(material);
        leftWall.setTranslateX(-1.5);
        leftWall.setTranslateY(s / 2.0);
        leftWall.setTranslateZ(s / 2.0);

        Box backWall = new Box(s, s, 1.0);
        backWall.setMaterial(material);
        backWall.setTranslateX(s / 2.0);
        backWall.setTranslateY(s / 2.0);
        backWall.setTranslateZ(s + 1.5);
        parent.getChildren().addAll(bottom, leftWall, backWall);
    }

    /**
     * Draws the light grid lines on the three visible panes.
     */
    private void addFaceGrids(Group parent) {
        double s = SIZE;
        // Interior lines only; the border lines coincide with cube edges. With 5 steps they sit at
        // 64, 128, 192 and 256.
        for (int i = 1; i < TICK_STEPS; i++) {
            double v = i * s / TICK_STEPS;
            // Bottom face (y = s), lines along x.
            parent.getChildren().add(edge(0, s, v, s, s, v, GRID_COLOR, GRID_THICKNESS));
            // Bottom face (y = s), lines along z.
            parent.getChildren().add(edge(v, s, 0, v, s, s, GRID_COLOR, GRID_THICKNESS));
            // Left wall (x = 0), lines along z and along y.
            parent.getChildren().add(edge(0, v, 0, 0, v, s, GRID_COLOR, GRID_THICKNESS));
            parent.getChildren().add(edge(0, 0, v, 0, s, v, GRID_COLOR, GRID_THICKNESS));
            // Back wall (z = s), lines along x and along y.
            parent.getChildren().add(edge(0, v, s, s, v, s, GRID_COLOR, GRID_THICKNESS));
            parent.getChildren().add(edge(v, 0, s, v, s, s, GRID_COLOR, GRID_THICKNESS));
        }
    }

    /**
     * Draws the axis titles near the three axes; {@link #updateLabelBillboards()}
     * keeps them facing the camera.
     */
    private void addAxisLabels(Group parent) {
        double s = SIZE;
        // Text translation places the label's left baseline; the offsets shift it clear of the
        // axis ends.
        parent.getChildren().add(label("Decentralization", s - 9, s + 40, 0, 14, LABEL_COLOR));  // x: below the end of the axis
        parent.getChildren().add(label("Security", -14, -20, 0, 14, LABEL_COLOR));               // y: above the top of the axis
        parent.getChildren().add(label("Scalability", -35, s + 40, s, 14, LABEL_COLOR));         // z: below the end of the axis
    }

    /**
     * Draws tick marks and the 0-1 scale values on each of the three axes.
     */
    private void addTicks(Group parent) {
        double s = SIZE;
        // Inclusive bound: 6 ticks labelled 0.0 to 1.0, one every 64 units.
        for (int i = 0; i <= TICK_STEPS; i++) {
            double v = i * s / TICK_STEPS;
            String text = String.format(Locale.ROOT, "%.1f", i / (double) TICK_STEPS);
            // x -- Decentralization: tick below the axis, value under the tick.
            parent.getChildren().add(edge(v, s, 0, v, s + TICK_LENGTH, 0, AXIS_COLOR, 1));
            parent.getChildren().add(label(text, v - 9, s + TICK_LENGTH + 15, 0, 12, TICK_LABEL_COLOR));
            // y -- Security: the axis runs upward, so the value v sits at height s - v.
            parent.getChildren().add(edge(0, s - v, 0, -TICK_LENGTH, s - v, 0, AXIS_COLOR, 1));
            parent.getChildren().add(label(text, -35, s - v + 4, 0, 12, TICK_LABEL_COLOR));
            // z -- Scalability: the origin value is already labelled on the other axes.
            if (i > 0) {
                parent.getChildren().add(edge(0, s, v, -TICK_LENGTH, s, v, AXIS_COLOR, 1));
                parent.getChildren().add(label(text, -35, s + 17, v, 12, TICK_LABEL_COLOR));
            }
        }
    }

    /**
     * Cancels the scene rotation so the labels keep facing the camera while the chart turns.
     */
    private void updateLabelBillboards() {
        // The world applies rotateX then rotateY, so the inverse is -Y then -X; label() adds the
        // billboard rotations in that order.
        labelBillboardY.setAngle(-rotateY.getAngle());
        labelBillboardX.setAngle(-rotateX.getAngle());
    }

    private Node label(String text, double x, double y, double z, double fontSize, Color color) {
        Text t = new Text(text);
        t.setFont(Font.font(fontSize));
        t.setFill(color);
        t.setTranslateX(x);
        t.setTranslateY(y);
        t.setTranslateZ(z);
        // Every label shares these two Rotate instances, so updating their angles turns all labels
        // at once.
        t.getTransforms().addAll(labelBillboardY, labelBillboardX);
        return t;
    }

    // ---- interactivity (filters, highlight, point selection) ----

    /**
     * Wires point clicks to a callback carrying the clicked run's id.
     */
    public void setOnPointClicked(Consumer<Integer> callback) {
        // null resets to a no-op so the click handler can always call accept.
        this.onPointClicked = callback != null ? callback : runId -> {};
    }

    public void setFrontVisible(boolean visible) {
        frontPoints.setVisible(visible);
    }

    public void setDominatedVisible(boolean visible) {
        dominatedPoints.setVisible(visible);
    }

    /**
     * Colours a run as "filtered" while highlighted; the caller decides which
     * runs are highlighted.
     */
    public void setHighlighted(int runId, boolean highlighted) {
        if (highlighted) {
            // The id is kept even when no sphere exists yet; addPoints applies it once that run's
            // point arrives.
            highlightedRunIds.add(runId);
        } else {
            highlightedRunIds.remove(runId);
        }
        applyRunColor(runId);
    }

    /**
     * Marks a run as selected using the selection colour; pass {@code null} to clear the mark.
     */
    public void setSelectedRun(Integer runId) {
        Integer previous = selectedRunId;
        selectedRunId = runId;
        if (previous != null) {
            // Recolour the previous run first so it loses the selection colour; if previous and
            // runId are the same, both calls agree.
            applyRunColor(previous);
        }
        if (runId != null) {
            applyRunColor(runId);
        }
    }

    /**
     * Resolves a run's colour (selected > filtered > base) and moves the sphere
     * into the overlay group while it is pinned, returning it to its home group
     * once the pin is released.
     */
    private void applyRunColor(int runId) {
        Sphere sphere = sphereByRunId.get(runId);
        if (sphere == null) {
            return;
        }
        // A run with no recorded status counts as dominated.
        boolean front = Boolean.TRUE.equals(frontByRunId.get(runId));
        Group homeGroup = front ? frontPoints : dominatedPoints;

        // Each sphere gets its own PhongMaterial in addPoints, so changing it recolours only this
        // sphere.
        PhongMaterial material = (PhongMaterial) sphere.getMaterial();
        boolean isSelected = Objects.equals(selectedRunId, runId);
        boolean isHighlighted = highlightedRunIds.contains(runId);
        // Priority: selected, then highlighted, then the stored base colour.
        boolean pinned = isSelected || isHighlighted;
        Color color = isSelected ? ParetoStatusColor.SELECTED.color()
                : isHighlighted ? ParetoStatusColor.FILTERED.color()
                : baseColorByRunId.getOrDefault(runId, ParetoStatusColor.DOMINATED.color());
        material.setDiffuseColor(color);

        if (pinned) {
            // Pinned spheres move into the overlay group, so they stay visible
            // even when their home group is hidden.
            homeGroup.getChildren().remove(sphere);
            // The contains checks keep a sphere from being added twice to one group, which JavaFX
            // rejects.
            if (!highlightedPoints.getChildren().contains(sphere)) {
                highlightedPoints.getChildren().add(sphere);
            }
        } else {
            // Back into the home group.
            highlightedPoints.getChildren().remove(sphere);
            if (!homeGroup.getChildren().contains(sphere)) {
                homeGroup.getChildren().add(sphere);
            }
        }
    }

    /**
     * Creates each point's sphere, positions it on the cube, tooltips it with run and config ids, scale-pops it on hover, and forwards clicks to the configured callback.
     */
    private void addPoints(List<ParetoPoint> points, Map<Integer, Integer> configIdByRunId) {
        for (ParetoPoint point : points) {
            Sphere sphere = new Sphere(POINT_RADIUS);
            Color baseColor = point.paretoOptimal() ? ParetoStatusColor.FRONT.color()
                    : point.dominatesAny() ? ParetoStatusColor.DOMINANT.color() : ParetoStatusColor.DOMINATED.color();
            sphere.setMaterial(new PhongMaterial(baseColor));
            sphere.setTranslateX(point.decentralization() * SIZE);
            // Security is inverted because y grows downward, e.g. security 0.8 → (1 - 0.8) × 320 =
            // 64, near the top.
            sphere.setTranslateY((1.0 - point.security()) * SIZE);
            sphere.setTranslateZ(point.scalability() * SIZE);

            // The config id is left out of the tooltip when the map has no entry for the run.
            Tooltip tooltip = new Tooltip(tooltipText(point, configIdByRunId.get(point.runId())));
            tooltip.setShowDelay(Duration.millis(150));
            Tooltip.install(sphere, tooltip);
            // Hover "scale pop".
            sphere.setOnMouseEntered(e -> { sphere.setScaleX(1.4); sphere.setScaleY(1.4); sphere.setScaleZ(1.4); });
            sphere.setOnMouseExited(e -> { sphere.setScaleX(1.0); sphere.setScaleY(1.0); sphere.setScaleZ(1.0); });
            int runId = point.runId();
            // Copied into a local so the handler reports this point's run id.
            sphere.setOnMouseClicked(e -> onPointClicked.accept(runId));

            (point.paretoOptimal() ? frontPoints : dominatedPoints).getChildren().add(sphere);
            sphereByRunId.put(point.runId(), sphere);
            frontByRunId.put(point.runId(), point.paretoOptimal());
            baseColorByRunId.put(point.runId(), baseColor);
        }
        // Apply the current selection and highlight state to the new spheres.
        for (Integer runId : sphereByRunId.keySet()) {
            applyRunColor(runId);
        }
    }

    /**
     * The point colour for a Pareto point — same priority as the points in the cube.
     */
    public static Color getParetoStatusColor(ParetoPoint point) {
        // A null point gets plain gray rather than a status colour.
        if (point == null) {
            return Color.GRAY;
        }
        if (point.paretoOptimal()) {
            return ParetoStatusColor.FRONT.color();
        }
        if (point.dominatesAny()) {
            return ParetoStatusColor.DOMINANT.color();
        }
        return ParetoStatusColor.DOMINATED.color();
    }

    public static Color getFrontColor() {
        return ParetoStatusColor.FRONT.color();
    }

    public static Color getDominatedColor() {
        return ParetoStatusColor.DOMINATED.color();
    }

    public static Color getDominantColor() {
        return ParetoStatusColor.DOMINANT.color();
    }

    /**
     * The colour a selected run gets: {@link ParetoStatusColor#SELECTED}.
     */
    public static Color getHighlightColor() {
        return ParetoStatusColor.SELECTED.color();
    }

    /**
     * The colour a highlighted run gets: {@link ParetoStatusColor#FILTERED}.
     */
    public static Color getFilteredColor() {
        return ParetoStatusColor.FILTERED.color();
    }

    /**
     * JavaFX {@code Color} -> CSS hex ({@code #RRGGBB}).
     */
    public static String toCSS(Color c) {
        // Channels are truncated and alpha is dropped, e.g. 0.999 × 255 = 254.7 → FE.
        return String.format("#%02X%02X%02X",
                (int) (c.getRed() * 255),
                (int) (c.getGreen() * 255),
                (int) (c.getBlue() * 255));
    }

    private String tooltipText(ParetoPoint point, Integer configId) {
        StringBuilder sb = new StringBuilder("Simulation (ID ").append(point.runId());
        if (configId != null) {
            sb.append(", config ").append(configId);
        }
        sb.append(")");
        sb.append('\n').append(point.paretoOptimal() ? "Pareto-optimal"
                : point.dominatesAny() ? "dominating, but dominated" : "dominated");
        sb.append(String.format(Locale.ROOT, "%nDecentralization %.2f%nSecurity %.2f%nScalability %.2f",
                point.decentralization(), point.security(), point.scalability()));
        return sb.toString();
    }

    /**
     * Replaces all points; highlight and selection marks are kept.
     */
    public void updatePoints(List<ParetoPoint> points, Map<Integer, Integer> configIdByRunId) {
        // Highlight and selection ids are not cleared; addPoints re-applies them to spheres with
        // matching run ids.
        frontPoints.getChildren().clear();
        dominatedPoints.getChildren().clear();
        highlightedPoints.getChildren().clear();
        sphereByRunId.clear();
        frontByRunId.clear();
        baseColorByRunId.clear();
        addPoints(points, configIdByRunId);
    }

    private void installMouseHandlers(SubScene subScene) {
        // Drags are measured from the press position and the angles at that moment.
        subScene.setOnMousePressed(e -> {
            anchorX = e.getSceneX();
            anchorY = e.getSceneY();
            anchorAngleX = rotateX.getAngle();
            anchorAngleY = rotateY.getAngle();
        });
        subScene.setOnMouseDragged(e -> {
            // 0.3° per pixel, e.g. a 100 px drag turns 30°; the tilt stays within -90..15 while
            // the turn about y is unbounded.
            rotateX.setAngle(clamp(anchorAngleX - (e.getSceneY() - anchorY) * 0.3, -90, 15));
            rotateY.setAngle(anchorAngleY + (e.getSceneX() - anchorX) * 0.3);
            updateLabelBillboards();
        });
        // Depends on the camera created in build; positive deltaY moves it toward the cube,
        // limited to -2400..-450.
        subScene.setOnScroll(e ->
                camera.setTranslateZ(clamp(camera.getTranslateZ() + e.getDeltaY(), -2400, -450)));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
