package org.evsatix.desktop.ui.fields;

import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Installs tooltips on form controls.
 */
public final class TooltipFactory {

    /** Suppress instantiation; all members are static. */
    private TooltipFactory() {}

    /**
     * Install a hover tooltip on {@code control}.
     *
     * @param control the control to annotate
     * @param text the tooltip text
     */
    public static void install(Control control, String text) {
        Tooltip tooltip = new Tooltip(text);
        // A 100 ms show delay makes hover help appear almost immediately.
        tooltip.setShowDelay(Duration.millis(100));
        Tooltip.install(control, tooltip);
    }
}
