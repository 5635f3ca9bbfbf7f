package org.evsatix.desktop.ui;

import javafx.scene.paint.Color;

/**
 * Colours and labels for a run's Pareto status and for the selection and
 * filter marks.
 */
public enum ParetoStatusColor {

    FRONT("Pareto-optimal", "#1565c0"),
    DOMINANT("Dominating, but dominated", "#7A9BBF"),
    DOMINATED("Dominated", "#9e9e9e"),
    SELECTED("Selected", "#F57C00"),
    FILTERED("Filtered", "#AA4465");

    private final String label;
    private final Color color;

    /**
     * Color.web parses each hex once when the constants are created.
     */
    ParetoStatusColor(String label, String hex) {
        this.label = label;
        this.color = Color.web(hex);
    }

    public String label() {
        return label;
    }

    public Color color() {
        return color;
    }

    /**
     * The colour as an opaque CSS hex string, for stylesheet rules.
     */
    public String css() {
        // Each channel is rounded and alpha ignored, e.g. 0.5 × 255 = 127.5 → 128 → "80".
        return String.format("#%02X%02X%02X",
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }
}
