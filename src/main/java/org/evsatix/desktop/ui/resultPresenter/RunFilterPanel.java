package org.evsatix.desktop.ui.resultPresenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.desktop.service.AverageMetricsIndex;
import org.evsatix.desktop.service.ParetoScoresIndex;
import org.evsatix.desktop.service.filter.FilterCriterion;
import org.evsatix.desktop.service.filter.FilterField;
import org.evsatix.desktop.service.filter.FilterFieldRegistry;
import org.evsatix.desktop.service.filter.FilterOperations;
import org.evsatix.desktop.ui.ParetoCubeBuilder;
import org.evsatix.utils.models.SimulationData;

/**
 * Powers the "filter & highlight" workflow for the interactive simulation
 * result view.
 *
 * <ol>
 *   <li><strong>Filtering</strong> - builds the filter sidebar
 *       (field tree + operator + value box + active-filter chips). Every
 *       active chip is its own {@link FilterCriterion}; a run is kept only
 *       if it matches all of them.</li>
 *   <li><strong>Highlighting</strong> - owns one observable
 *       ({@link SimpleBooleanProperty}) per Pareto point and wires it to the
 *       run list. Toggling a {@link CheckBox} in that list flips the
 *       observable, which fires the handler set via {@link
 *       #setHighlightHandler}.</li>
 *   <li><strong>Result-set bookkeeping</strong> - the runs surviving the
 *       active filters are handed to the callback set via
 *       {@link #setOnFilteredRunsChanged}.</li>
 * </ol>
 */
public final class RunFilterPanel {

    // --- the sidebar controls ----------------------------------------------
    private final SplitPane sidebar;
    private final ToggleButton toggleButton;
    private final TreeView<FilterField> fieldTree;
    private final ComboBox<String> operatorCombo;
    private final TextField valueField;
    private final FlowPane activeFiltersPane;
    private final Label statusLabel;

    //list items shown with CheckBox are set in here
    private ListView<ParetoPoint> runListView;
    //this is where all observables (one for each pareto point) are stored in a hash map
    private final Map<Integer, BooleanProperty> highlightStates = new LinkedHashMap<>();
    // runId -> configId, used for the list labels
    Map<Integer, Integer> configIdByRunId = Map.of();
    private List<ParetoPoint> currentParetoPoints = List.of();
    // notified whenever a highlight state (CheckBox) changes
    private BiConsumer<Integer, Boolean> highlightHandler = (id, sel) -> {};

    // --- filter state ------------------------------------------------------
    private final List<FilterCriterion> activeFilters = new ArrayList<>();
    // the string of filters used to filter the run
    private String activeFilterDescription;
    private List<SimulationData.SimulationRun> allRuns = List.of();
    private AverageMetricsIndex averageIndex;
    // receives the filtered runs after every recompute
    private Consumer<List<SimulationData.SimulationRun>> onFilteredRunsChanged = runs -> {};

    //setter for the listView Object
    public void setParetoList(ListView<ParetoPoint> listView){
        // This must be set before initParetoList or updateParetoList; without a list view those
        // calls only update state.
        runListView = listView;
    }

    //set the uI objects here
    public RunFilterPanel(SplitPane filterSidebar, ToggleButton toggleButton,
                          TreeView<FilterField> fieldTree, ComboBox<String> operatorCombo,
                          TextField valueField, FlowPane activeFiltersPane, Label statusLabel) {
        this.sidebar = filterSidebar;
        this.toggleButton = toggleButton;
        this.fieldTree = fieldTree;
        this.operatorCombo = operatorCombo;
        this.valueField = valueField;
        this.activeFiltersPane = activeFiltersPane;
        this.statusLabel = statusLabel;
    }

    public void setOnFilteredRunsChanged(Consumer<List<SimulationData.SimulationRun>> callback) {
        // A null callback becomes a no-op, so recompute never needs a null check.
        this.onFilteredRunsChanged = callback != null ? callback : runs -> {};
    }

    //sets the callback notified about highlight changes
    public void setHighlightHandler(BiConsumer<Integer, Boolean> handler) {
        // A null handler becomes a no-op, so the listeners never need a null check.
        this.highlightHandler = handler != null ? handler : (id, sel) -> {};
    }

    /**
     * Wires up one observable per point, then fills the
     * {@link javafx.scene.control.ListView}. Does nothing for a
     * {@code null} or empty point list.
     *
     * @param configIdByRunId optional runId→configId map (see {@link
     *     #configIdByRunId}); pass an empty map/{@code null} to keep plain
     *     "ID n" labels.
    */
    public void initParetoList(List<ParetoPoint> paretoPoints, Map<Integer, Integer> configIdByRunId) {
        // An empty or null list leaves the previous points and highlight states in place.
        if (paretoPoints == null || paretoPoints.isEmpty()) {
            return;
        }
        // The copy keeps later changes to the caller's list from affecting the equality check in
        // updateParetoList. List.copyOf throws on null elements.
        currentParetoPoints = List.copyOf(paretoPoints);
        // Map.copyOf throws on null keys or values.
        this.configIdByRunId = configIdByRunId != null ? Map.copyOf(configIdByRunId) : Map.of();
        highlightStates.clear();
        //we should now create a list of observables (boolean-observables) --> for each entry
        for (ParetoPoint point : paretoPoints) {
            BooleanProperty highlighted = new SimpleBooleanProperty(false);
            final Integer id = point.runId();
            // The listener reads the highlightHandler field when it fires, so a handler set after
            // this call still receives the change. A duplicate runId replaces the earlier
            // property.
            highlighted.addListener((obs, wasSelected, isSelected) -> highlightHandler.accept(id, isSelected));
            highlightStates.put(id, highlighted);
        }
        updateListViewItems();
    }

    /**
     * Refreshes the pareto-list. The observables of any still-existing runID
     * are reused, so a run the user had already toggled on stays on.
     */
    public void updateParetoList(List<ParetoPoint> newParetoPoints) {
        // An empty list is not ignored; it clears all highlight states and empties the list view.
        if (newParetoPoints == null) { return; }
        // if no change in the pareto-front we do not need to update the list, so return; this avoids a re-draw of the list
        if(newParetoPoints.equals(currentParetoPoints)){ return; }
        final Set<Integer> currentRunIds = newParetoPoints.stream().map(ParetoPoint::runId).collect(Collectors.toSet());
        // drop the highlight states of runs that are no longer present
        highlightStates.keySet().removeIf(id -> !currentRunIds.contains(id));
        currentParetoPoints = List.copyOf(newParetoPoints);
        updateListViewItems();
    }

    private void updateListViewItems(){
        if (runListView == null) return;
        // Rows are always ordered by runId, whatever order the points arrived in.
        runListView.getItems().setAll(
                currentParetoPoints.stream()
                        .sorted(Comparator.comparingInt(ParetoPoint::runId))
                        .toList()
        );
        setRunListText();
    }

    // paints each row with its own color swatch and scopes the
    // bold style to its label only, never the swatch.
     private void setRunListText() {
         if (runListView == null) return;
         // Setting a new factory replaces all cells, so this runs on every list refresh.
         runListView.setCellFactory(lv -> new ListCell<ParetoPoint>() {
             //initialize ui components here
             private final Region colorBar = new Region();
             private final Label textLabel = new Label();
             private final HBox graphicContent = new HBox(6);
             {
                 //sets up the color-bar
                 colorBar.setPrefWidth(5);
                 colorBar.setMinWidth(5);
                 colorBar.setMaxHeight(Double.MAX_VALUE);
                 //sets up the container of the colorbar,checkbox,label
                 graphicContent.setAlignment(Pos.CENTER_LEFT);
                 //show only the graphic, not the cell's own text
                 setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
             }

             @Override
             protected void updateItem(ParetoPoint point, boolean empty) {
                 super.updateItem(point, empty);
                 if (empty || point == null) {
                     setText(null);
                     setGraphic(null);
                     return;
                 }
                 // Cells are reused for different points, so the property and CheckBox are looked
                 // up again on every update.
                 final BooleanProperty highlightProperty = highlightProperty(point.runId());
                 final Color statusColor = ParetoCubeBuilder.getParetoStatusColor(point);
                 //create a CheckBox that mirrors the highlight state
                 CheckBox selectCheckBox = new CheckBox();
                 // The CheckBox only copies the state at render time; a change made to the
                 // property elsewhere shows once the row is drawn again.
                 selectCheckBox.setSelected(highlightProperty.get());
                 String text = "Simulation (ID " + point.runId();
                 Integer configId = configIdByRunId.get(point.runId());
                 if (configId != null) {
                     text += ", config " + configId;
                 }
                 text += ")";
                 // Front status takes precedence over dominating; a point that is neither is
                 // labelled dominated.
                 text += (point.paretoOptimal()) ? " – front" : (point.dominatesAny() ? " – dominating" : " – dominated");
                 //apply the text
                 textLabel.setText(text);
                 Runnable applyAppearance = () -> {
                     // ticked runs get the FilteredColor, as in the cube and the charts; otherwise their default ParetoStatusColor
                     Color displayed = (highlightProperty.get()) ?
                             // ->YES
                             ParetoCubeBuilder.getFilteredColor() :
                             // ->NO
                             statusColor;
                     colorBar.setStyle("-fx-background-color: " + ParetoCubeBuilder.toCSS(displayed) + ";");
                     textLabel.setStyle(highlightProperty.get() ?  "-fx-font-weight: bold;": "" );
                 };
                 //apply once now and again on every toggle
                 applyAppearance.run();
                 selectCheckBox.setOnAction( e -> {
                     // Setting the property fires its listener, and through it the highlight
                     // handler, only when the value actually changes.
                     highlightProperty.set(selectCheckBox.isSelected());
                     applyAppearance.run();
                 });
                 graphicContent.getChildren().setAll(colorBar,selectCheckBox,textLabel);
                 setGraphic(graphicContent);
             }
         });
    }

    /**
     * Creates the property lazily so a run that appears only through updateParetoList still gets a
     * working state. Its listener behaves exactly like the ones made in initParetoList.
     */
    final BooleanProperty highlightProperty(int runId) {
        //returns the highlight state of the run, creating it if missing
        return highlightStates.computeIfAbsent(runId, id -> {
            //the creation of a missing entry
            BooleanProperty newEntry = new SimpleBooleanProperty(false);
            //notify the highlight handler on every change of this entry
            newEntry.addListener((obs, wasSelected, isSelected) -> {
                highlightHandler.accept(id, isSelected);
            });
            return newEntry;
        });
    }

    /**
     * Re-fires the highlight handler for every still-selected point.
     * A no-op when nothing is selected.
     */
    public void reapplyHighlights() {
        for (ParetoPoint point : currentParetoPoints) {
            BooleanProperty stored = highlightStates.get(point.runId());
            // The state is null for a run whose row was never drawn and that was not in the
            // initial list.
            if (stored != null && stored.get()) {
                // user has selected this run by the list CheckBox
                highlightHandler.accept(point.runId(), true);
            }
        }
    }

    /**
     * Builds the filter tree and fills the operator choices.
     *
     * @param allRuns      the complete, unfiltered run list of this result
     * @param averageIndex the average metrics index used by the filter fields
     *                     and criteria; the Pareto score fields are built from
     *                     {@code allRuns}
     */
    public void initialize(List<SimulationData.SimulationRun> allRuns, AverageMetricsIndex averageIndex) {
        // Stored as given, without copying. It must not be null, because its size is read right
        // away and on every recompute.
        this.allRuns = allRuns;
        this.averageIndex = averageIndex;

        List<FilterField> fields = FilterFieldRegistry.all(averageIndex, ParetoScoresIndex.build(allRuns));
        fieldTree.setRoot(buildFieldTree(fields));
        // The root holds a null value and exists only to group the category nodes.
        fieldTree.setShowRoot(false);

        operatorCombo.getItems().setAll(FilterOperations.OPERATORS);
        // defaults to ">=" ("greater or equals")
        operatorCombo.getSelectionModel().select(">=");

        statusLabel.setText("Showing all " + allRuns.size() + " simulations (no filter).");
    }

    public void toggleSidebar() {
        boolean open = toggleButton.isSelected();
        sidebar.setVisible(open);
        // Unmanaged as well as invisible, so the hidden sidebar takes no layout space.
        sidebar.setManaged(open);
        toggleButton.setText(open ? "Filters ◂" : "Filters ▸");
    }

    public void addFilter() {
        TreeItem<FilterField> selected = fieldTree.getSelectionModel().getSelectedItem();
        FilterField field = selected == null ? null : selected.getValue();
        // Category header nodes also hold a FilterField, so checking isLeaf keeps categories from
        // being used as filters.
        if (field == null || !field.isLeaf()) {
            statusLabel.setText("Pick a specific parameter (not a category) in the tree first.");
            return;
        }

        String operator = operatorCombo.getValue();
        String rawThreshold = valueField.getText();
        if (operator == null || rawThreshold == null || rawThreshold.isBlank()) {
            statusLabel.setText("Pick an operator and a value to filter by.");
            return;
        }

        double threshold;
        try {
            // accept either a comma or a dot as decimal separator
            threshold = Double.parseDouble(rawThreshold.trim().replace(',', '.'));
        }
        catch (NumberFormatException e) {
            statusLabel.setText("\"" + rawThreshold + "\" is not a valid number.");
            return;
        }

        // Identical criteria can be added more than once; each gets its own chip.
        activeFilters.add(new FilterCriterion(field, operator, threshold));
        valueField.clear();
        recompute();
    }

    public void clearAll() {
        activeFilters.clear();
        valueField.clear();
        recompute();
    }

    // used by buildChip() when a chip is clicked
    private void removeFilter(FilterCriterion filterInstance) {
        // List.remove(Object) removes only the first element equal to the criterion.
        activeFilters.remove(filterInstance);
        recompute();
    }

    /**
     * Appended to the main result window's title whenever a filter is
     * active.
     */
    public String titleSuffix() {
        // Null means no filter is in effect, either because none is set or because none of the
        // runs matched.
        return activeFilterDescription != null
                ? "  [filtered: " + activeFilterDescription + "]"
                : "";
    }

    // -----------------------------------------------------------------------

    private void recompute() {
        // Chips are redrawn before any early return so they always mirror activeFilters, including
        // when nothing matches.
        renderChips();

        if (activeFilters.isEmpty()) {
            activeFilterDescription = null;
            statusLabel.setText("Showing all " + allRuns.size() + " simulations (no filter).");
            onFilteredRunsChanged.accept(allRuns);
            return;
        }

        List<SimulationData.SimulationRun> filteredRuns = new ArrayList<>();
        for (SimulationData.SimulationRun run : allRuns) {
            boolean keep = true;
            // A run must match every criterion; checking stops at the first one that fails.
            for (FilterCriterion c : activeFilters) {
                if (!c.matches(run, averageIndex)) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                filteredRuns.add(run);
            }
        }

        String description = describeActive();

        // With zero matches the filters stay active and their chips remain, but all runs are
        // passed on and the title suffix is cleared.
        if (filteredRuns.isEmpty()) {
            statusLabel.setText("No simulations match " + description + " - showing all " + allRuns.size() + " simulations instead.");
            activeFilterDescription = null;
            onFilteredRunsChanged.accept(allRuns);
            return;
        }

        activeFilterDescription = description;
        statusLabel.setText("Showing " + filteredRuns.size() + " of " + allRuns.size() + " simulations - " + description);
        onFilteredRunsChanged.accept(filteredRuns);
    }

    private String describeActive() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < activeFilters.size(); i++) {
            // Two filters read as "A  AND  B".
            if (i > 0) {
                sb.append("  AND  ");
            }
            sb.append(activeFilters.get(i).describe());
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------

    // add CHIPS (labels displayed as Buttons) to the  UI-Filter-Panel representation
    private void renderChips() {
        activeFiltersPane.getChildren().clear();
        for (FilterCriterion c : activeFilters) {
            activeFiltersPane.getChildren().add(buildChip(c));
        }
    }

    private Node buildChip(FilterCriterion criterion) {
        Label chip = new Label(criterion.describe() + "   ✕");
        chip.setStyle("-fx-background-color:#e3ebfb; -fx-text-fill:#1f3a8f; -fx-padding:5 10; -fx-background-radius:12; -fx-font-size:12px; -fx-cursor:hand;");
        Tooltip.install(chip, new Tooltip("Click to remove this filter"));
        chip.setOnMouseClicked(e -> removeFilter(criterion));
        return chip;
    }

    // -----------------------------------------------------------------------

    private TreeItem<FilterField> buildFieldTree(List<FilterField> fields) {
        TreeItem<FilterField> root = new TreeItem<>(null);
        // one expanded category node per distinct category, in first-seen order;
        // each field becomes a leaf under its category node
        Map<String, TreeItem<FilterField>> categoryNodes = new LinkedHashMap<>();
        for (FilterField field : fields) {
            // Categories appear in the order their first field is seen, and every node is created
            // expanded.
            TreeItem<FilterField> categoryNode = categoryNodes.computeIfAbsent(field.category, category -> {
                TreeItem<FilterField> node = new TreeItem<>(FilterField.categoryHeader(category));
                node.setExpanded(true);
                root.getChildren().add(node);

                return node;
            });
            categoryNode.getChildren().add(new TreeItem<>(field));
        }
        return root;
    }
}
