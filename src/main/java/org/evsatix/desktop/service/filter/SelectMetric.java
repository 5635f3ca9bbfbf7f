/*
 * Holds, in static state, a JavaFX menu of check items with one submenu per trilemma axis, listing
 * the metrics that ParetoSelection.all() gives for that axis. init must run first; it clears and
 * rebuilds everything and starts with every item checked. Per-item listeners keep selectedMetrics
 * and the button text in step with the checks. When the menu closes, the registered handler runs,
 * and getSelection turns the checked items back into a ParetoSelection.
 */
package org.evsatix.desktop.service.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;

import org.evsatix.core.analysis.ParetoSelection;
import org.evsatix.core.analysis.TrilemmaAxis;

public final class SelectMetric {

    /**
     * For each axis, maps a metric name to its check item in insertion order; rebuilt by init.
     */
    private static final Map<TrilemmaAxis, Map<String, CheckMenuItem>> items = new LinkedHashMap<>();
    /**
     * Holds metric names only, not axis–name pairs; the button text count is taken from its size.
     */
    private static final ObservableSet<String> selectedMetrics = FXCollections.observableSet();

    /**
     * Null until setOnSelectionFinished is called, in which case closing the menu does nothing.
     */
    private static Runnable selectionFinishedHandler;

    /**
     * Reacts only to the change from showing to hidden, not to the menu opening.
     */
    private static final ChangeListener<Boolean> MENU_CLOSED = (obs, wasShowing, isShowing) -> {
        if (wasShowing && !isShowing) {
            notifySelectionFinished();
        }
    };

    private SelectMetric() {}

    public static void init(MenuButton menuButton) {
        menuButton.getItems().clear();
        items.clear();
        // Cleared first so that items and names from an earlier init do not linger.
        selectedMetrics.clear();

        // Every axis gets a map even if it ends up with no submenu, so getItems(axis) is non-null
        // after init.
        for (TrilemmaAxis axis : TrilemmaAxis.values()) {
            items.put(axis, new LinkedHashMap<>());
        }

        // The order of these calls sets the order of the submenus in the button.
        addCategory(menuButton, TrilemmaAxis.SECURITY);
        addCategory(menuButton, TrilemmaAxis.SCALABILITY);
        addCategory(menuButton, TrilemmaAxis.DECENTRALIZATION);

        // With every item checked the text starts as "Metrics (All)", and it also shows this when
        // there are no metrics at all, since 0 equals 0.
        updateButtonText(menuButton);

        // Selection is considered finished when the menu closes. The one shared listener is
        // removed first, so a rebuild of the same button does not add it twice.
        menuButton.showingProperty().removeListener(MENU_CLOSED);
        menuButton.showingProperty().addListener(MENU_CLOSED);
    }

    private static void addCategory(MenuButton menuButton, TrilemmaAxis axis) {
        Menu category = new Menu(formatAxisName(axis));
        Map<String, CheckMenuItem> categoryItems = items.get(axis);

        ParetoSelection.all()
                .metricsFor(axis)
                .forEach(metric -> {
                    CheckMenuItem item = new CheckMenuItem(metric.toString());
                    // The initial check and the set entry are made directly, because the listener
                    // is attached only afterwards and would not see this state.
                    item.setSelected(true);
                    categoryItems.put(metric.toString(), item);
                    selectedMetrics.add(metric.toString());
                    item.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                        if (isSelected) {
                            selectedMetrics.add(metric.toString());
                        } else {
                            selectedMetrics.remove(metric.toString());
                        }
                        // The text is refreshed on each toggle; for example, 3 of 8 checked shows
                        // "Metrics (3/8)".
                        updateButtonText(menuButton);
                    });
                    category.getItems().add(item);
                });

        // An axis with no metrics gets no submenu.
        if (!category.getItems().isEmpty()) {
            menuButton.getItems().add(category);
        }
    }

    public static Map<TrilemmaAxis, Map<String, CheckMenuItem>> getItems() {
        return items;
    }

    public static Map<String, CheckMenuItem> getItems(TrilemmaAxis axis) {
        return items.get(axis);
    }

    public static CheckMenuItem getItem(TrilemmaAxis axis, String metric) {
        // Requires init to have run; before that, items.get(axis) is null.
        return items.get(axis).get(metric);
    }

    public static ObservableSet<String> selectedMetrics() {
        return selectedMetrics;
    }

    public static void setOnSelectionFinished(Runnable handler) {
        selectionFinishedHandler = handler;
    }

    public static ParetoSelection getSelection() {
        // The arguments are passed in the order decentralization, security, scalability.
        return new ParetoSelection(
                getSelectedMetrics(TrilemmaAxis.DECENTRALIZATION),
                getSelectedMetrics(TrilemmaAxis.SECURITY),
                getSelectedMetrics(TrilemmaAxis.SCALABILITY)
        );
    }

    private static List<String> getSelectedMetrics(TrilemmaAxis axis) {
        // getOrDefault tolerates a missing axis, and the list follows the items' insertion order.
        return items.getOrDefault(axis, Map.of()).entrySet().stream()
                .filter((entry) -> entry.getValue().isSelected())
                .map(Map.Entry::getKey)
                .toList();
    }

    private static void notifySelectionFinished() {
        if (selectionFinishedHandler != null) {
            selectionFinishedHandler.run();
        }
    }

    private static void updateButtonText(MenuButton menuButton) {
        int selected = selectedMetrics.size();
        // Counts the check items across all axes, which is the denominator shown in the button
        // text.
        int total = items.values().stream().mapToInt(Map::size).sum();

        if (selected == total) {
            menuButton.setText("Metrics (All)");
        } else if (selected == 0) {
            menuButton.setText("Metrics (None)");
        } else {
            menuButton.setText("Metrics (" + selected + "/" + total + ")");
        }
    }

    private static String formatAxisName(TrilemmaAxis axis) {
        return switch (axis) {
            case DECENTRALIZATION -> "Decentralization";
            case SECURITY -> "Security";
            case SCALABILITY -> "Scalability";
        };
    }
}
