/*
 * Drives the model row of the main screen and the model editor window through the UI, then checks
 * the results both on screen and in the model files on disk. Models are built by
 * BlockchainModelBuilder from a three-node spec into a temporary folder. They are read back with
 * ModelFolderIO and EMF reflection, so the assertions reach features by name rather than through
 * generated classes. The editor test walks the tree, edits properties, adds and deletes children,
 * then saves and reloads the file to check that each edit reached it.
 */
package org.evsatix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.evsatix.core.modelcreation.BlockchainModelBuilder;
import org.evsatix.core.modelcreation.BlockchainModelSpec;
import org.evsatix.core.modelcreation.ModelFolderIO;
import org.evsatix.desktop.ui.SceneManager;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelJobsTest extends AppTestBase {

    /**
     * JUnit injects a temporary folder here and deletes it after the test.
     */
    @TempDir Path dir;

    /**
     * Matches a button by its exact text anywhere under root. The TestFX query fails when no such
     * button exists, so a renamed button breaks the test at the click.
     */
    private void clickButton(Parent root, String text) {
        clickOn(from(root).lookup((Node n) -> n instanceof Button b && text.equals(b.getText())).<Node>query());
    }

    /**
     * Scoped to the model path row, so a button with the same text elsewhere in the main window
     * cannot be clicked instead.
     */
    private void clickModelButton(String text) {
        clickButton(lookup("#modelPathRow").query(), text);
    }

    private String modelPathField() {
        return lookup("#tf_modelPath").<TextField>query().getText();
    }

    /**
     * Waits 100 ms so a window opened by the last action has time to show. It then returns the
     * first showing stage whose title starts with "Model Editor", or empty when none is open;
     * checks for absence rely on that wait too.
     */
    private Optional<Stage> editor() {
        sleep(100);
        return listWindows().stream().filter(w -> w instanceof Stage s && s.isShowing()
                && s.getTitle() != null && s.getTitle().startsWith("Model Editor")).map(w -> (Stage) w).findFirst();
    }

    /**
     * Reads a feature by name through EMF reflection. The cast is unchecked, so it only holds for
     * multi-valued features such as nodes and links.
     */
    @SuppressWarnings("unchecked")
    private static List<EObject> list(EObject o, String feature) {
        return (List<EObject>) o.eGet(o.eClass().getEStructuralFeature(feature));
    }

    /**
     * Returns the path of the written model file, not the folder; callers use its parent when a
     * folder has to be chosen.
     */
    private Path buildModel(Path folder) throws Exception {
        BlockchainModelSpec spec = new BlockchainModelSpec();
        spec.nodeCount = 3;
        return BlockchainModelBuilder.build(spec, folder);
    }

    @Test
    void browseSetsTheChosenModelFile() throws Exception {
        Path file = buildModel(dir);
        answer(file.toFile());
        clickModelButton("Browse");
        assertEquals(file.toAbsolutePath().toString(), modelPathField());
    }

    @Test
    void newModelWritesADefaultModelOnlyIntoAFolderWithoutOne() throws Exception {
        // The first New gets the empty temporary folder, so a default model is written and the
        // editor opens; closing it must raise no alert.
        answer(dir.toFile());
        clickModelButton("New");
        Path file = ModelFolderIO.findBlockchainSystemFile(dir);
        assertEquals(file.toAbsolutePath().toString(), modelPathField());
        interact(editor().orElseThrow()::close);
        assertEquals("", takeAlerts());

        // The modification time is kept so the second New into the same folder can be shown to
        // leave the existing file untouched, not just to be refused.
        long modified = Files.getLastModifiedTime(file).toMillis();
        answer(dir.toFile());
        clickModelButton("New");
        assertTrue(takeAlerts().contains("This folder already contains a model. Use Edit… instead."));
        assertEquals(modified, Files.getLastModifiedTime(file).toMillis());
    }

    @Test
    void editOpensTheModelOfTheFieldOrAChosenFolder() throws Exception {
        // The model goes into subfolder m, so the temporary folder itself holds no model, and Edit
        // on it must alert without opening an editor.
        Path file = buildModel(dir.resolve("m"));
        answer(dir.toFile());
        clickModelButton("Edit");
        assertTrue(takeAlerts().contains("No blockchain system model"));
        assertFalse(editor().isPresent());

        answer(file.getParent().toFile());
        clickModelButton("Edit");
        Stage opened = editor().orElseThrow();
        interact(opened::close);

        // No chooser answer is queued before this click, so the editor has to come from the path
        // typed into the field.
        interact(() -> lookup("#tf_modelPath").<TextField>query().setText(file.toString()));
        clickModelButton("Edit");
        assertTrue(editor().isPresent());
        assertEquals("", takeAlerts());
    }

    @Test
    void editorEditsSavesAndAsksBeforeDiscarding() throws Exception {
        buildModel(dir);
        // Opens the editor directly on the FX thread, without going through the main window's
        // buttons.
        interact(() -> SceneManager.showModelEditor(dir));
        Stage stage = editor().orElseThrow();
        Parent root = stage.getScene().getRoot();
        TreeView<Object> tree = from(root).lookup("#treeView").query();
        Label status = from(root).lookup("#statusLabel").query();

        // Resource, then the system, then its nodes and links, built as they are expanded.
        TreeItem<Object> resourceItem = tree.getRoot().getChildren().get(0);
        interact(() -> resourceItem.setExpanded(true));
        TreeItem<Object> systemItem = resourceItem.getChildren().get(0);
        interact(() -> systemItem.setExpanded(true));
        // A three-node model gives six children: the three nodes first, with node-1 at index 0,
        // then three links.
        assertEquals(6, systemItem.getChildren().size());
        TreeItem<Object> node1 = systemItem.getChildren().get(0);
        interact(() -> tree.getSelectionModel().select(node1));
        assertEquals("Node node-1", from(root).lookup("#selectionLabel").<Label>query().getText());
        MenuButton newChild = from(root).lookup("#newChildButton").query();
        // A node offers no child types, so New child stays disabled while a node is selected.
        assertTrue(newChild.isDisabled());

        // The hash power field is picked by position, as the fourth child of the properties pane,
        // so reordering the property editors breaks this lookup.
        TextField hashPower = (TextField) from(root).lookup("#propertiesPane").<Parent>query()
                .getChildrenUnmodifiable().get(3);
        clickOn(hashPower);
        // "lots" is not a number. Enter reports an error naming hashPower in the status label, and
        // the field falls back to the stored 33.333.
        interact(() -> hashPower.setText("lots"));
        type(KeyCode.ENTER);
        assertTrue(status.getText().contains("hashPower"), status.getText());
        assertEquals("33.333", hashPower.getText());
        interact(() -> hashPower.setText("70"));
        // The first combo box in the window is taken as the region picker. Escape closes the popup
        // opened by the click before index 3 is selected in code; that index reads back as ASIA
        // after saving.
        ComboBox<?> region = from(root).lookup((Node n) -> n instanceof ComboBox).query();
        clickOn(region); // focus loss commits the text field
        type(KeyCode.ESCAPE);
        interact(() -> region.getSelectionModel().select(3));

        // New child on the system adds a node; deleting node-2 also clears the links to it.
        interact(() -> tree.getSelectionModel().select(systemItem));
        assertEquals(List.of("Node (nodes)", "Link (links)"),
                newChild.getItems().stream().map(MenuItem::getText).toList());
        // Firing the first item adds a node, so the system grows from six to seven children. The
        // nodes now fill indexes 0 to 3, which puts the first link at index 4.
        interact(() -> newChild.getItems().get(0).fire());
        assertEquals(7, systemItem.getChildren().size());
        interact(() -> tree.getSelectionModel().select(systemItem.getChildren().get(4)));
        List<ComboBox<?>> references = List.copyOf(from(root).lookup((Node n) -> n instanceof ComboBox).queryAll()
                .stream().map(n -> (ComboBox<?>) n).toList());
        // The selected link shows two reference pickers, and the first one lists 4 entries once
        // the fourth node exists.
        assertEquals(2, references.size());
        assertEquals(4, references.get(0).getItems().size());
        interact(() -> tree.getSelectionModel().select(systemItem.getChildren().get(1)));
        // Index 1 is node-2. After the delete, the system is back to six children and the
        // selection falls back to the system item.
        clickOn(from(root).lookup("#deleteButton").<Button>query());
        assertEquals(6, systemItem.getChildren().size());
        assertEquals(systemItem, tree.getSelectionModel().getSelectedItem());

        // Close with unsaved changes asks; Cancel keeps the window, after Save it closes at once.
        clickButton(root, "Close");
        // The unsaved-changes prompt is taken as the first open dialog; Cancel must leave the
        // editor showing.
        clickButton(openDialogs().get(0), "Cancel");
        assertTrue(stage.isShowing());
        clickButton(root, "Save");
        assertEquals("saved", status.getText());
        clickButton(root, "Close");
        assertFalse(stage.isShowing());

        // Reloaded from disk, the model has three nodes (three built, one added, one deleted). The
        // first node keeps hash power 70.0, which must be stored as a Double to equal the boxed
        // literal. Its region is ASIA, and the first link's target is now null.
        EObject system = ModelFolderIO.load(dir).getResources().get(0).getContents().get(0);
        List<EObject> nodes = list(system, "nodes");
        assertEquals(3, nodes.size());
        assertEquals(70.0, nodes.get(0).eGet(nodes.get(0).eClass().getEStructuralFeature("hashPower")));
        assertEquals("ASIA", nodes.get(0).eGet(nodes.get(0).eClass().getEStructuralFeature("region")).toString());
        EObject firstLink = list(system, "links").get(0);
        assertNull(firstLink.eGet(firstLink.eClass().getEStructuralFeature("target")));
    }
}
