/*
 * Lets the user browse and edit the EMF resources loaded from a model folder. init loads the
 * resource set and fills a tree with one lazily expanded node per resource. It also wires
 * selection so the properties grid, the New Child menu button and the Delete button follow the
 * selected element. Every edit goes through ModelEditingSupport or eSet and sets a dirty flag
 * shown in the status line. save writes all resources and clears the flag, and canClose asks
 * before discarding unsaved changes. Tree nodes build their children on first request and are
 * rebuilt after a child is added or deleted.
 */
package org.evsatix.desktop.controller.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.evsatix.core.modelcreation.ModelEditingSupport;
import org.evsatix.core.modelcreation.ModelFolderIO;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Tree-based editor for the resources of a model folder, with a properties
 * pane for the selected element.
 */
public class ModelEditorController {

    /**
     * Item values are either a Resource (top level) or an EObject (everything below). The cell
     * factory and the handlers branch on that difference.
     */
    @FXML private TreeView<Object> treeView;
    @FXML private GridPane propertiesPane;
    @FXML private Label folderLabel;
    @FXML private Label selectionLabel;
    @FXML private Label statusLabel;
    @FXML private MenuButton newChildButton;
    @FXML private Button deleteButton;

    /**
     * Set by init, and used by save and by the reference combo boxes to find candidates.
     */
    private ResourceSet resourceSet;
    /**
     * True after any edit since loading or the last successful save. A failed save leaves it set.
     */
    private boolean dirty;

    public void init(Path modelDir) throws IOException {
        // If loading throws an IOException, it propagates before any control has been changed.
        resourceSet = ModelFolderIO.load(modelDir);
        folderLabel.setText(modelDir.toAbsolutePath().toString());

        // The root is a plain TreeItem, not a lazy one. Because it is hidden by
        // setShowRoot(false), the resources appear as the top-level nodes.
        TreeItem<Object> hiddenRoot = new TreeItem<>("model");
        for (Resource resource : resourceSet.getResources()) {
            hiddenRoot.getChildren().add(new LazyTreeItem(resource));
        }
        treeView.setRoot(hiddenRoot);
        treeView.setShowRoot(false);
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof Resource resource) {
                    // A resource is shown by the last segment of its URI, for example b.xmi for a
                    // URI ending in /a/b.xmi. Any other value is cast to EObject.
                    setText(resource.getURI().lastSegment());
                } else {
                    setText(ModelEditingSupport.label((EObject) item));
                }
            }
        });
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldItem, newItem) -> {
                    showProperties(newItem);
                    updateActionControls(newItem);
                });

        // Same actions as the new-child and delete buttons, rebuilt for the current selection
        // each time the context menu opens.
        ContextMenu contextMenu = new ContextMenu(new MenuItem("…"));
        // The placeholder item passed to the constructor is discarded the first time the menu
        // shows.
        contextMenu.setOnShowing(e -> rebuildContextMenu(contextMenu));
        treeView.setContextMenu(contextMenu);

        // Both buttons start disabled, since nothing is selected yet.
        updateActionControls(null);
        setStatus("loaded");
    }

    /**
     * Mirrors updateActionControls but builds menu items. A resource or an empty selection gets a
     * single disabled hint instead.
     */
    private void rebuildContextMenu(ContextMenu menu) {
        menu.getItems().clear();
        TreeItem<Object> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected == null || !(selected.getValue() instanceof EObject object)) {
            MenuItem hint = new MenuItem("Select a model element first");
            hint.setDisable(true);
            menu.getItems().add(hint);
            return;
        }

        Menu newChild = new Menu("New Child");
        for (ModelEditingSupport.ChildOption option : ModelEditingSupport.childOptions(object)) {
            MenuItem item = new MenuItem(option.displayName());
            item.setOnAction(e -> addChildToSelection(option));
            newChild.getItems().add(item);
        }
        if (newChild.getItems().isEmpty()) {
            MenuItem empty = new MenuItem("(no children allowed here)");
            empty.setDisable(true);
            newChild.getItems().add(empty);
        }
        menu.getItems().add(newChild);

        MenuItem delete = new MenuItem("Delete");
        // Objects without a container are resource roots, so Delete stays disabled for them,
        // matching the guard in deleteSelection.
        delete.setDisable(object.eContainer() == null);
        delete.setOnAction(e -> deleteSelection());
        menu.getItems().add(delete);
    }

    /**
     * Rebuilt on every selection change, because the offered child options are computed per
     * selected object.
     */
    private void updateActionControls(TreeItem<Object> selected) {
        newChildButton.getItems().clear();
        if (selected == null || !(selected.getValue() instanceof EObject object)) {
            newChildButton.setDisable(true);
            deleteButton.setDisable(true);
            return;
        }
        for (ModelEditingSupport.ChildOption option : ModelEditingSupport.childOptions(object)) {
            MenuItem item = new MenuItem(option.displayName());
            item.setOnAction(e -> addChildToSelection(option));
            newChildButton.getItems().add(item);
        }
        newChildButton.setDisable(newChildButton.getItems().isEmpty());
        deleteButton.setDisable(object.eContainer() == null);
    }

    /**
     * Acts on whatever is selected now, not on the object the menu was built for. The menus are
     * rebuilt for each selection, so the two normally match.
     */
    private void addChildToSelection(ModelEditingSupport.ChildOption option) {
        TreeItem<Object> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected == null || !(selected.getValue() instanceof EObject object)) return;

        ModelEditingSupport.createChild(object, option);
        ((LazyTreeItem) selected).reloadChildren();
        selected.setExpanded(true);
        markDirty();
        // Refreshes the buttons for the same selection now that its contents have changed.
        updateActionControls(selected);
    }

    @FXML
    private void deleteSelection() {
        TreeItem<Object> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected == null || !(selected.getValue() instanceof EObject object)) return;
        // Resource roots have no container and are left in place.
        if (object.eContainer() == null) return;

        ModelEditingSupport.delete(object);

        // The deleted item still links to its parent, which is reloaded from the model so the
        // removed node disappears.
        TreeItem<Object> parent = selected.getParent();
        if (parent instanceof LazyTreeItem lazyParent) {
            lazyParent.reloadChildren();
            lazyParent.setExpanded(true);
        }
        // Clearing first makes the following select fire a change to the parent, so the properties
        // pane and the buttons no longer refer to the deleted object.
        treeView.getSelectionModel().clearSelection();
        if (parent != null) {
            treeView.getSelectionModel().select(parent);
        }
        markDirty();
    }

    /**
     * Rebuilds the grid from scratch with one row per editable attribute, then one per editable
     * reference, placing the name in column 0 and the control in column 1. For example, two
     * attributes and one reference fill rows 0, 1 and 2. A resource only shows its file name, and
     * an empty selection clears the label.
     */
    private void showProperties(TreeItem<Object> selected) {
        propertiesPane.getChildren().clear();
        if (selected == null || !(selected.getValue() instanceof EObject object)) {
            selectionLabel.setText(selected != null && selected.getValue() instanceof Resource r
                    ? r.getURI().lastSegment() : "");
            return;
        }

        selectionLabel.setText(ModelEditingSupport.label(object));
        int row = 0;

        for (EAttribute attribute : ModelEditingSupport.editableAttributes(object)) {
            propertiesPane.add(new Label(attribute.getName()), 0, row);
            propertiesPane.add(attributeControl(object, attribute), 1, row);
            row++;
        }

        for (EReference reference : ModelEditingSupport.editableReferences(object)) {
            propertiesPane.add(new Label(reference.getName()), 0, row);
            propertiesPane.add(referenceControl(object, reference), 1, row);
            row++;
        }

        // A row count of zero means neither loop added anything, so a single grey note takes row
        // 0.
        if (row == 0) {
            Label none = new Label("This element has no editable properties.");
            none.setStyle("-fx-text-fill:#999999;");
            propertiesPane.add(none, 0, 0);
        }
    }

    /**
     * A dedicated control per attribute type, rather than one text field for
     * everything: boolean → check box, enumeration → combo box, anything else →
     * text field.
     */
    private Node attributeControl(EObject object, EAttribute attribute) {
        if (ModelEditingSupport.isBooleanAttribute(attribute)) {
            CheckBox box = new CheckBox();
            // Boolean.parseBoolean ignores case, and any text other than true reads as unchecked.
            box.setSelected(Boolean.parseBoolean(ModelEditingSupport.attributeText(object, attribute)));
            // Passes no field here, because a check box has no text to restore.
            box.setOnAction(e -> applyAttribute(object, attribute, Boolean.toString(box.isSelected()), null));
            return box;
        }

        if (ModelEditingSupport.isEnumAttribute(attribute)) {
            ComboBox<String> box = new ComboBox<>();
            box.getItems().setAll(ModelEditingSupport.enumLiterals(attribute));
            // If the stored text is not among the literals, the combo box still shows it as its
            // value.
            box.setValue(ModelEditingSupport.attributeText(object, attribute));
            box.setOnAction(e -> applyAttribute(object, attribute, box.getValue(), null));
            return box;
        }

        TextField field = new TextField(ModelEditingSupport.attributeText(object, attribute));
        field.setPrefColumnCount(18);
        // Commits on Enter and again on focus loss. The second commit returns early in
        // applyAttribute whenever the stored text already matches.
        field.setOnAction(e -> applyAttribute(object, attribute, field.getText(), field));
        field.focusedProperty().addListener((obs, was, is) -> {
            // Only the change from focused to unfocused commits; gaining focus does nothing.
            if (was && !is) applyAttribute(object, attribute, field.getText(), field);
        });
        return field;
    }

    private void applyAttribute(EObject object, EAttribute attribute, String text, TextField field) {
        // Skip the dirty flag entirely when nothing actually changed — otherwise just
        // clicking into then out of an untouched field (focus loss with no edit) would
        // prompt for saving despite no real change.
        String before = ModelEditingSupport.attributeText(object, attribute);
        // Trims the new text and treats null as empty, so a stored abc and a typed " abc " count
        // as unchanged. setAttribute still receives the untrimmed text.
        if (before.equals(text == null ? "" : text.trim())) {
            return;
        }
        try {
            ModelEditingSupport.setAttribute(object, attribute, text);
            markDirty();
            // Redraws the tree cells so labels built from attribute values show the new value.
            treeView.refresh();
        } catch (IllegalArgumentException e) {
            // A rejected value leaves the model and the dirty flag unchanged. For a text field,
            // the previous text is put back.
            setStatus(e.getMessage());
            if (field != null) {
                field.setText(before);
            }
        }
    }

    /**
     * A combo box over the candidates found in the loaded resource set
     * ({@link ModelEditingSupport#referenceCandidates}) rather than a free
     * text field.
     */
    private Node referenceControl(EObject object, EReference reference) {
        ComboBox<EObject> box = new ComboBox<>();
        box.getItems().setAll(ModelEditingSupport.referenceCandidates(reference, resourceSet));
        box.setValue((EObject) object.eGet(reference));
        // fromString returns null because the combo box is not editable, so the converter is only
        // used for display.
        box.setConverter(new StringConverter<>() {
            @Override public String toString(EObject candidate) {
                return candidate == null ? "" : ModelEditingSupport.label(candidate);
            }
            @Override public EObject fromString(String string) {
                return null;
            }
        });
        box.setOnAction(e -> {
            // Unlike attributes, the value is set directly with no unchanged-value check, so
            // choosing the same candidate again still marks the model dirty.
            object.eSet(reference, box.getValue());
            markDirty();
        });
        return box;
    }

    @FXML
    private void save() {
        try {
            ModelFolderIO.saveAll(resourceSet);
            // The flag is cleared only after saveAll returns. On any exception it stays set, so
            // canClose still warns.
            dirty = false;
            setStatus("saved");
        } catch (Exception e) {
            ErrorDialogController.showMessage("Save failed: " + e.getMessage());
        }
    }

    @FXML
    private void close() {
        // The window is taken from the tree's scene, so whichever stage hosts the editor is the
        // one closed.
        if (canClose()) {
            ((Stage) treeView.getScene().getWindow()).close();
        }
    }

    /**
     * Returns true when there are no unsaved changes, or when the user
     * confirms discarding them.
     */
    public boolean canClose() {
        if (!dirty) {
            return true;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "There are unsaved changes. Discard them?",
                ButtonType.YES, ButtonType.CANCEL);
        alert.setHeaderText("Unsaved changes");
        // A dialog dismissed without a result counts as Cancel, which keeps the changes.
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.YES;
    }

    private void markDirty() {
        dirty = true;
        setStatus("modified (not saved)");
    }

    private void setStatus(String text) {
        statusLabel.setText(text);
    }

    /**
     * Tree node that only materializes its children the first time they are
     * requested, instead of walking the whole tree up front.
     */
    private static final class LazyTreeItem extends TreeItem<Object> {

        /**
         * False until the first getChildren call, and reset by reloadChildren.
         */
        private boolean childrenLoaded;

        LazyTreeItem(Object value) {
            super(value);
        }

        @Override
        public ObservableList<TreeItem<Object>> getChildren() {
            // The flag is set before adding items, and super.getChildren is used for them, so
            // filling the list cannot re-enter this load.
            if (!childrenLoaded) {
                childrenLoaded = true;
                for (EObject child : childObjects()) {
                    super.getChildren().add(new LazyTreeItem(child));
                }
            }
            return super.getChildren();
        }

        @Override
        public boolean isLeaf() {
            // Answers from the model every time, not from loaded items. An unexpanded node
            // therefore shows an expand arrow only when its resource or object has contents.
            return childObjects().isEmpty();
        }

        private List<? extends EObject> childObjects() {
            Object value = getValue();
            if (value instanceof Resource resource) {
                return resource.getContents();
            }
            // Any non-resource value is cast to EObject. eContents lists only contained objects,
            // so referenced objects do not appear as children.
            return ((EObject) value).eContents();
        }

        /**
         * Clears the items, resets the flag and calls getChildren, which rebuilds the items at
         * once from the current model. The old child items and their expansion state are dropped.
         */
        void reloadChildren() {
            super.getChildren().clear();
            childrenLoaded = false;
            getChildren();
        }
    }
}
